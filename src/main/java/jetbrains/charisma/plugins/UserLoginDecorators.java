package jetbrains.charisma.plugins;

import java.util.List;

/**
 * Holds the list of user login decorators, set through its setter.
 */
public class UserLoginDecorators {

    private List<UserLoginDecorator> myDecorators;

    public List<UserLoginDecorator> getDecorators() {
        return myDecorators;
    }

    public void setDecorators(List<UserLoginDecorator> value) {
        myDecorators = value;
    }

}
