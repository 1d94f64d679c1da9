/*
 * Refactoring that rebuilds the securedIssues links of groups from each issue's permittedGroup
 * links, working directly on the persistent entity store. It runs two separate store transactions
 * in order. First, every group entity loses all its securedIssues links. Then every issue with a
 * permittedGroup link is added to securedIssues of each of its groups. Only after both
 * transactions does a _Txn block record the refactoring as applied. If the second transaction does
 * not complete, groups are left with no securedIssues links and the refactoring is not recorded.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalExecutable;
import jetbrains.exodus.entitystore.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.entitystore.iterate.EntitiesWithLinkIterable;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;

public class RefactoringFixPermittedGroupConsistency extends Refactoring {

    public RefactoringFixPermittedGroupConsistency() {
        super();
    }

    /**
     * Returning false goes with apply opening its own store transactions and its own _Txn below.
     */
    protected boolean requireTnx() {
        return false;
    }

    public void apply(final Entity ApplicationMetaData) {
        // The engine supplies the raw group type, issue type and permittedGroup link id used to
        // iterate the persistent store.
        final YouTrackQueryEngine engine = (YouTrackQueryEngine) ((QueryEngine) ServiceLocator.getBean("queryEngine"));
        // delete old
        ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).executeInTransaction(new StoreTransactionalExecutable() {
            public void execute(StoreTransaction tx) {
                PersistentStoreTransaction txn = (PersistentStoreTransaction) tx;
                EntityIterator it = new EntitiesOfTypeIterable(txn, engine._groupType()).iterator();
                while (it.hasNext()) {
                    Entity group = it.next();
                    // Clearing everything first lets the second step rebuild from scratch, so no
                    // stale back links remain.
                    group.deleteLinks("securedIssues");
                }
            }
        });
        // recreate back links from groups to issues
        ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).executeInTransaction(new StoreTransactionalExecutable() {
            public void execute(StoreTransaction tx) {
                PersistentStoreTransaction txn = (PersistentStoreTransaction) tx;
                // Only issues with at least one permittedGroup link are visited, so issues without
                // groups cost nothing here.
                EntityIterator it = new EntitiesWithLinkIterable(txn, engine._issueType(), engine._permittedGroupLinkId()).iterator();
                while (it.hasNext()) {
                    Entity issue = it.next();
                    for (Entity group : Sequence.fromIterable(issue.getLinks("permittedGroup"))) {
                        group.addLink("securedIssues", issue);
                    }
                }
            }
        });
        // The record is written in its own _Txn, after both store transactions have finished.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringFixPermittedGroupConsistency.this.getName(), ApplicationMetaData);
            }
        });
    }
}
