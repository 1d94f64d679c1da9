/*
 * Lists an issue's links in one direction as LinkImpl objects: the association map for that
 * direction comes from the linkAssociationsCache bean, and LinksIterable walks it.
 */
package jetbrains.charisma.links.iterable;

import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LinkedIssuesIterable extends LinksIterable<LinkImpl> {
    public LinkedIssuesIterable(Entity issue, LinkDirection direction) {
        super(issue, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(direction));
    }

    @Override
    protected LinkImpl transform(Entity toIssue, Entity linkPrototype, String name, boolean outward) {
        // The outward flag is kept so LinkImpl can orient the real source and target.
        return new LinkImpl(linkPrototype, fromIssue, toIssue, outward);
    }
}
