/*
 * Reassigns project ownership fields and account data from one user to another during a merge or a
 * deletion. Both paths move the Project leader and createdBy links, substituting the deletedUser
 * bean when UserImpl.isGuest is true for the target. Only a merge into a non-guest also reassigns
 * BaseUserData records through their own reassign method. That merge also transfers project pins,
 * skipping projects the target has already pinned.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;

public class MiscUserMergeHandler implements UserMergeHandler {

    public MiscUserMergeHandler() {
    }

    @Override
    public void userDeleted(final Entity deleted, final Entity successor) {
        // Deletion runs only the project field pass, and successor goes through the same guest
        // check as a merge target.
        reassignProjectFields(deleted, successor);
    }

    @Override
    public void userMerged(final Entity from, final Entity into) {
        // BaseUserData and pins move only for a non-guest target; for a guest target they stay
        // linked to from.
        if (!((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into)) {
            Sequence.fromIterable(QueryOperations.<Entity>query(null, "BaseUserData", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
                // Each record's own reassign method decides how it is reattached to into.
                public void visit(Entity it) {
                    ((jetbrains.charisma.authentication.BaseUserDataImpl) DnqUtils.<BaseUserDataImpl>getPersistentClassInstance(it, "BaseUserData")).reassign(into, it);
                }
            });

            processProjectPinMerge(from, into);
        }

        reassignProjectFields(from, into);
    }

    @Override
    public Integer priority() {
        return 10000;
    }

    private void reassignProjectFields(final Entity from, final Entity into) {
        // Results are copied into a list before iterating, so the loop walks a fixed set while it
        // rewrites the leader link the query matched on.
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Project", new LinkEqual("leader", from))).toListSequence().visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                // The guest check is evaluated for each project. A guest into is replaced by
                // deletedUser.
                DirectedAssociationSemantics.setToOne(it, "leader", ((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into) ? (Entity) ServiceLocator.getBean("deletedUser") : into);
            }
        });

        // Same pass as for leader, applied to the createdBy link.
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Project", new LinkEqual("createdBy", from))).toListSequence().visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                DirectedAssociationSemantics.setToOne(it, "createdBy", ((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into) ? (Entity) ServiceLocator.getBean("deletedUser") : into);
            }
        });
    }

    /**
     * Moves from's pins to the target unless the target already pins the same project. Example:
     * from pins P1 and P2 and to pins P2; only the P1 pin is relinked to to, and from keeps its P2
     * pin.
     */
    private void processProjectPinMerge(final Entity from, final Entity to) {
        // reassign pinned projects
        final Iterable<Entity> projectsPinnedByTargetUser = QueryOperations.<Entity>selectDistinct(QueryOperations.<Entity>query(null, "ProjectPin", new LinkEqual("user", to)), "project");
        // These are all pins owned by the source user, before any filtering.
        final Iterable<Entity> pinsBySourceUser = QueryOperations.<Entity>query(null, "ProjectPin", new LinkEqual("user", from));
        Iterable<Entity> pinsToBeTransferred = Sequence.fromIterable(pinsBySourceUser).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                // The pin's project is tested against the distinct projects the target already
                // pins.
                return !(QueryOperations.<Entity>contains(projectsPinnedByTargetUser, AssociationSemantics.<Entity>getToOne(it, "project")));
            }
        });

        Sequence.fromIterable(pinsToBeTransferred).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "user", to);
            }
        });
    }

}
