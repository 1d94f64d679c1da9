/*
 * Refactoring that repairs UserProfile entities whose user link is empty. Each such profile is
 * linked to the User whose profile link points at it, or removed when no such User exists. The
 * refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixUserProfileLink extends Refactoring {
    public RefactoringFixUserProfileLink() {
        super();
    }

    public void apply(Entity ApplicationMetaData) {
        // The matching profiles are copied into a list before the visit, so removing profiles and
        // setting links cannot change the sequence being walked.
        Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.query(null, "UserProfile", new LinkEqual("user", null))).toListSequence();
        Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
            public void visit(Entity issue) {
                // If several Users point at this profile, only the first one returned is linked.
                Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new LinkEqual("profile", issue)));
                if (EntityOperations.equals(user, null)) {
                    EntityOperations.remove(issue);
                } else {
                    DirectedAssociationSemantics.setToOne(issue, "user", user);
                }
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), ApplicationMetaData);
    }
}
