/*
 * Holds an issue-to-issue link as seen from one end: from is the issue it was reached from, to is
 * the other issue, and the outward flag maps these onto the link's real source and target.
 * Subclasses supply identity, unlinking and role names.
 */
package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.lang.StringUtils;

public abstract class Link {

    private boolean myOutward;
    private Entity myFrom;
    private Entity myTo;

    public Link(Entity from, Entity to, boolean outward) {
        setOutward(outward);
        setFrom(from);
        setTo(to);
    }

    public abstract void unlink();
    public abstract String getId();
    public abstract String getLinkTypeName();
    public abstract String getLinkOutwardRole();
    public abstract String getLinkInwardRole();

    public boolean getOutward() {
        return myOutward;
    }

    private void setOutward(boolean value) {
        myOutward = value;
    }

    public Entity getFrom() {
        return myFrom;
    }

    private void setFrom(Entity value) {
        myFrom = value;
    }

    public Entity getTo() {
        return myTo;
    }

    private void setTo(Entity value) {
        myTo = value;
    }

    public String getRole() {
        return getOutward() ? getLinkOutwardRole() : getLinkInwardRole();
    }

    public String getCapitalizedRole() {
        return StringUtils.capitalize(getRole());
    }

    /**
     * An outward link starts at from; for an inward link reached from issue B towards A, the
     * source is A and the target is B.
     */
    public Entity getLinkSource() {
        return getOutward() ? getFrom() : getTo();
    }

    public Entity getLinkTarget() {
        return getOutward() ? getTo() : getFrom();
    }
}
