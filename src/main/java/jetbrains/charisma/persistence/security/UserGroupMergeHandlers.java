/*
 * Holds a list of group merge handlers that is set and read through accessors; the list is stored
 * as given and is null until set.
 */
package jetbrains.charisma.persistence.security;

import java.util.List;

public class UserGroupMergeHandlers {

    private List<UserGroupMergeHandler> myHandlers;

    public List<UserGroupMergeHandler> getHandlers() {
        return myHandlers;
    }

    public void setHandlers(List<UserGroupMergeHandler> value) {
        myHandlers = value;
    }
}
