/*
 * Refactoring that deletes the Event, IssueEvent and CommentEvent entity types from the transient
 * store. It applies only when the system property remove.all.freaking.events has a non-empty
 * value. Before the deletions it appends a space to the description of the first issue. It then
 * flushes the current session so that pending changes reach the store.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringClearEvents extends Refactoring {

    public void apply(Entity ApplicationMetaData) {
        Entity issue = QueryOperations.getFirst(QueryOperations.queryGetAll("Issue"));
        // The description is read as a string and written back with one trailing space through the
        // newline-fixing setter, so it always grows by one character.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", PrimitiveAssociationSemantics.getBlobAsString(issue, "description") + " ");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("Event");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueEvent");
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("CommentEvent");
        // The flush is last, so the description write and all three type deletions are pushed from
        // the session together.
        DnqUtils.getCurrentTransientSession().flush();
    }

    public boolean shouldApply(Entity ApplicationMetaData) {
        // Any non-empty value enables the refactoring, including "false". An unset or empty
        // property disables it.
        return isNotEmpty_swwc37_a0a0b(System.getProperty("remove.all.freaking.events"));
    }

    public static boolean isNotEmpty_swwc37_a0a0b(String value) {
        return null != value && value.length() > 0;
    }
}
