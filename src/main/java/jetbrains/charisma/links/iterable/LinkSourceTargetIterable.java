/*
 * Wraps each issue linked to a source issue as a LinkSourceTarget, reusing the association walk of
 * LinksIterable.
 */
package jetbrains.charisma.links.iterable;

import java.util.Map;

import jetbrains.charisma.links.persistent.LinkSourceTarget;
import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.exodus.entitystore.Entity;

public class LinkSourceTargetIterable extends LinksIterable<LinkSourceTarget> {
    
    private final Entity sourceIssue;
    
    public LinkSourceTargetIterable(Entity sourceIssue, Map<String,Link_Direction> associations) {
        super(sourceIssue, associations);
        this.sourceIssue = sourceIssue;
    }

    @Override
    protected LinkSourceTarget transform(Entity targetIssue, Entity linkPrototype, String name, boolean outward) {
        // The name and outward flag are dropped, so the constructor's issue is always the source
        // whatever the association's direction.
        return new LinkSourceTarget(linkPrototype, sourceIssue, targetIssue);
    }
    
}
