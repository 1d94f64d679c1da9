/*
 * Refactoring that turns star tags into watches. It applies only if the base check passes and the
 * boolean system property jetbrains.youtrack.refacroring.mergeStarAndZvezda is set. For each
 * IssueTag whose name equals myStarTagName, it sets the tag owner as the temporary server
 * principal. It then removes that tag from each tagged issue and makes the current user watch the
 * issue, and finally deletes the tag. The star tag name is read both for the query and again
 * inside each visit. After the last tag, the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringMergeStarAndZvezdaFlags extends Refactoring {
    private static String KEY_TO_ENABLE = "jetbrains.youtrack.refacroring.mergeStarAndZvezda";
    protected static Log log = LogFactory.getLog(RefactoringMergeStarAndZvezdaFlags.class);
    private String myStarTagName;

    public RefactoringMergeStarAndZvezdaFlags() {
        super();
    }

    public void apply(Entity ApplicationMetaData) {
        // for each star tag: untag its issues, let the tag owner watch them instead, then delete the tag
        Iterable<Entity> tags = Sequence.fromIterable(QueryOperations.query(null, "IssueTag", new PropertyEqual("name", getStarTagName()))).toListSequence();
        for (Entity tag : Sequence.fromIterable(tags)) {
            try {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(tag, "owner"));
                if (log.isInfoEnabled()) {
                    // "<no user>" is logged when the login property is absent.
                    log.info("Removing tag for user " + PrimitiveAssociationSemantics.<String>get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "login", String.class, "<no user>"));
                }
                Sequence.fromIterable(AssociationSemantics.getToMany(tag, "issues")).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        String name = getStarTagName();
                        IssueTagImpl.removeTag(it, name);
                        ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).watch(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
                    }
                });
            } finally {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
            // If the visit throws, the exception leaves the loop before this line, and that tag
            // and the ones after it are not deleted.
            EntityOperations.remove(tag);
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), ApplicationMetaData);
    }

    public boolean shouldApply(Entity entity) {
        // Both conditions must hold. Boolean.getBoolean is true only when the property is "true",
        // ignoring case.
        return super.shouldApply(entity) && Boolean.getBoolean(KEY_TO_ENABLE);
    }

    public String getStarTagName() {
        return myStarTagName;
    }

    public void setStarTagName(String value) {
        myStarTagName = value;
    }
}
