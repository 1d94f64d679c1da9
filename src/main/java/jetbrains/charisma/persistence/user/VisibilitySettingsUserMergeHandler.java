/*
 * Moves per-user visibility grants on comments, issues and attachments from one user to another.
 * Each of the three passes queries the entities whose permittedUser link contains from. For each
 * one it removes from through the permittedUser and matching visible side, then adds into only
 * when UserImpl.isGuest is false for into. A guest target therefore does not inherit the grants.
 * Deletion runs the same merge with successor as the target.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;

public class VisibilitySettingsUserMergeHandler implements UserMergeHandler {
    
    public VisibilitySettingsUserMergeHandler() {
    }

    public void userMerged(final Entity from, final Entity into) {
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueComment", new LinkEqual("permittedUser", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                // from is removed regardless of the target; only the add below depends on the
                // guest check.
                UndirectedAssociationSemantics.removeManyToMany(it, "permittedUser", "visibleComments", from);
                if (!((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into)) {
                    UndirectedAssociationSemantics.createManyToMany(it, "permittedUser", "visibleComments", into);
                }
            }
        });
        // Same removal and guarded add as for comments, on issues through the visibleIssues side.
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("permittedUser", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                UndirectedAssociationSemantics.removeManyToMany(it, "permittedUser", "visibleIssues", from);
                if (!((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into)) {
                    UndirectedAssociationSemantics.createManyToMany(it, "permittedUser", "visibleIssues", into);
                }
            }
        });
        // Same removal and guarded add, on attachments through the visibleAttachments side.
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueAttachment", new LinkEqual("permittedUser", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                UndirectedAssociationSemantics.removeManyToMany(it, "permittedUser", "visibleAttachments", from);
                if (!((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into)) {
                    UndirectedAssociationSemantics.createManyToMany(it, "permittedUser", "visibleAttachments", into);
                }
            }
        });
    }

    public void userDeleted(Entity deleted, Entity successor) {
        // Deletion is treated as a merge into successor, so successor goes through the same guest
        // check.
        userMerged(deleted, successor);
    }

    @Override
    public Integer priority() {
        // This matches the priority of 10000 returned by the other merge handlers in this package.
        return 10000;
    }
}
