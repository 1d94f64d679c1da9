/*
 * Removes the old issue-view, filter-expression and activity data model from the store. Before a
 * group of entity types is dropped, the links that point into it are cleared. Each cleanup loop
 * queries only entities whose link is not empty and calls deleteLinksRefactoring on that link. The
 * whole entity type is then deleted through deleteEntityTypeRefactoring. Every store call looks up
 * the transientEntityStore bean by name. Once all types are gone, the refactoring is recorded as
 * applied in the metadata entity.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A single pass with no batching: all link cleanups and type deletions run inside one apply call.
 */
public class RefactoringRemoveIssueViewHierarchy extends Refactoring {

    public RefactoringRemoveIssueViewHierarchy() {

    }

    /**
     * Order matters throughout. Each group of link cleanups comes before the deletion of the types
     * those links lead to, so no user, issue, project or profile is left pointing at a removed
     * entity type. Types with no cleanup loop in this method are deleted directly.
     */
    @Override
    public void apply(Entity metaData) {
        // Remove activities from users
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "User", new UnaryNot(new LinkEqual("activities", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "activities");
        }
        // Issues also hold activities links. Both the user side and the issue side are cleared
        // before Activity, ActivityState and ActivityType are dropped.
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("activities", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "activities");
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("Activity");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("ActivityState");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("ActivityType");

        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueSimpleFilterExpr");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterViewRefExpr");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterLoggedInUserVotes");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterGenericTextSearch");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterEmptyExpr");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterOrOp");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterAndOp");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterBinaryOp");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterExpr");

        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupAffectsVersion");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupAssignee");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupDate");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupCreated");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupResolved");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupUpdated");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupFixVersion");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupPriority");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupProject");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupReporter");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupResolvedState");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupState");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupSubsystem");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupType");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroup");

        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewWithDateFilter");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewWithFilter");
        // Issues tagged by a view keep taggedByView links. These are cleared before
        // IssueViewWithTags is deleted.
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("taggedByView", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "taggedByView");
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewWithTags");

        // Users' own views and projects' default views both reference issue views. Both are
        // cleared before IssueView and IssueViewRoot are deleted.
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "User", new UnaryNot(new LinkEqual("ownIssueViews", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "ownIssueViews");
        }
        // Only projects whose defaultView is set are visited. Projects without one are skipped by
        // the UnaryNot filter.
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Project", new UnaryNot(new LinkEqual("defaultView", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "defaultView");
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueView");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewRoot");

        // The issueViewRules link on users is cleared before IssueViewRules is deleted.
        // IssueViewGroupingColumn is then dropped without a link cleanup of its own.
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "User", new UnaryNot(new LinkEqual("issueViewRules", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "issueViewRules");
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewRules");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupingColumn");

        // The filter list lives on UserProfile, not on User, so profiles are scanned here before
        // IssueViewUserFilter is deleted. SprintProgress is removed last, without any link
        // cleanup.
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "UserProfile", new UnaryNot(new LinkEqual("userFilters", (Entity) null)))))) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "userFilters");
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewUserFilter");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("SprintProgress");

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
    }
}
