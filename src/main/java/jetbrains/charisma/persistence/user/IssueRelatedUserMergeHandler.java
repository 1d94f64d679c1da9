/*
 * Moves issue-related references from one user to another when users are merged or deleted. On
 * deletion, issues, comments and attachments all go to the deletedUser bean. On merge they go to
 * the target user, or to deletedUser when UserImpl.isGuest is true for the target. Each reassign
 * helper queries the entities linked to the old user through one link and rewrites that link on
 * every match. Votes move only for a non-guest merge target.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;

public class IssueRelatedUserMergeHandler implements UserMergeHandler {

    public IssueRelatedUserMergeHandler() {
    }

    @Override
    public void userDeleted(final Entity deleted, final Entity successor) {
        // Each helper receives the deletedUser bean as the new owner, whatever successor is
        // passed.
        reassignIssues(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
        reassignComments(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
        reassignAttachments(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
    }

    @Override
    public Integer priority() {
        // This is the same value, 10000, that the other merge handlers in this package return.
        return 10000;
    }

    @Override
    public void userMerged(final Entity from, final Entity into) {
        // The guest check is repeated for each call. For a guest target all three helpers receive
        // deletedUser; otherwise they receive into itself.
        reassignIssues(from, ((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into) ? (Entity) ServiceLocator.getBean("deletedUser") : into);
        reassignComments(from, ((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into) ? (Entity) ServiceLocator.getBean("deletedUser") : into);
        reassignAttachments(from, ((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into) ? (Entity) ServiceLocator.getBean("deletedUser") : into);

        // Votes are copied only for a non-guest target. createManyToMany links into to each issue
        // that from voted on, through both the votedIssues and voters sides.
        if (!((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into)) {
            Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(from, "votedIssues")).visitAll(new IVisitor<Entity>() {
                public void visit(Entity item) {
                    UndirectedAssociationSemantics.createManyToMany(into, "votedIssues", "voters", item);
                }
            });
        }
    }

    /**
     * Rewrites both the author link and the updatedBy link of every IssueComment that points at
     * from.
     */
    private void reassignComments(final Entity from, final Entity into) {
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueComment", new LinkEqual("author", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                DirectedAssociationSemantics.setToOne(it, "author", into);
            }
        });

        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueComment", new LinkEqual("updatedBy", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
            }
        });
    }

    /**
     * Moves reporter and updatedBy on issues. Only the reporter link gets special handling when
     * into is a guest.
     */
    public void reassignIssues(final Entity from, final Entity into) {
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("reporter", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                if (((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(into, "User")).isGuest(into)) {
                    // When into is a guest, the reporter becomes the project leader, or
                    // deletedUser if from leads the project. Example: merging A into a guest
                    // target, where A reported issue X in project P led by B, gives X reporter B.
                    // If A leads P, the reporter becomes deletedUser instead.
                    DirectedAssociationSemantics.setToOne(it, "reporter", EntityOperations.equals(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(it, "project"), "leader"), from) ? (Entity) ServiceLocator.getBean("deletedUser") : AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(it, "project"), "leader"));
                } else {
                    DirectedAssociationSemantics.setToOne(it, "reporter", into);
                }
            }
        });

        // updatedBy goes to into directly, with no guest check, unlike reporter.
        Sequence.fromIterable(QueryOperations.<Entity>query(null, "Issue", new LinkEqual("updatedBy", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
            }
        });
    }

    /**
     * Attachments are reached two ways, through the user's uploadedFiles to-many link and through
     * each IssueAttachment's author link, and both are moved.
     */
    public void reassignAttachments(final Entity from, final Entity into) {
        Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(from, "uploadedFiles")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity item) {
                // Adds each file in from's uploadedFiles to into's uploadedFiles.
                DirectedAssociationSemantics.createToMany(into, "uploadedFiles", item);
            }
        });

        Sequence.fromIterable(QueryOperations.<Entity>query(null, "IssueAttachment", new LinkEqual("author", from))).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                DirectedAssociationSemantics.setToOne(it, "author", into);
            }
        });
    }
}
