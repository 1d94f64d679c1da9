/*
 * Yields each linked issue of a source issue as a LinkNameTargetOutward carrying the association
 * name, target issue, outward flag and link prototype.
 */
package jetbrains.charisma.links.persistent;

import java.util.Map;

import jetbrains.charisma.links.iterable.LinksIterable;
import jetbrains.exodus.entitystore.Entity;

public class LinksModelIterable extends LinksIterable<LinkNameTargetOutward> {
    
    public LinksModelIterable(Entity sourceIssue, Map<String, Link_Direction> associations) {
        super(sourceIssue, associations);
    }

    @Override
    protected LinkNameTargetOutward transform(Entity targetIssue, Entity linkPrototype, String name, boolean outward) {
        return new LinkNameTargetOutward(name, targetIssue, outward, linkPrototype);
    }
    
}
