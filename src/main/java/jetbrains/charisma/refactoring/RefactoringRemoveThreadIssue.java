/*
 * Clears the replies, comment and threadIssue links from every issue comment, working directly on
 * the persistent store. It then saves the applied mark in a separate transaction. Because
 * requireTnx returns false, apply opens both transactions itself. The mark is saved only if the
 * link transaction returns without throwing.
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
import jetbrains.exodus.query.QueryEngine;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;

public class RefactoringRemoveThreadIssue extends Refactoring {

    @Override
    protected boolean requireTnx() {
        // False here because apply runs its own raw store transaction and its own _Txn for the
        // metadata save.
        return false;
    }

    @Override
    public void apply(final Entity metaData) {
        // The query engine supplies the entity type id of issue comments. That id is needed to
        // iterate them at the persistent-store level.
        final YouTrackQueryEngine engine = (YouTrackQueryEngine) ((QueryEngine) ServiceLocator.getBean("queryEngine"));
        ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).executeInTransaction(new StoreTransactionalExecutable() {
            public void execute(StoreTransaction txn) {
                // Every entity of the comment type is visited, including those that have none of
                // the three links. deleteLinks is simply called on all of them.
                EntityIterator list = new EntitiesOfTypeIterable((PersistentStoreTransaction) txn, engine._issueCommentType()).iterator();
                while (list.hasNext()) {
                    Entity comment = list.next();
                    comment.deleteLinks("replies");
                    comment.deleteLinks("comment");
                    comment.deleteLinks("threadIssue");
                }
            }
        });
        // Runs after executeInTransaction has returned, in a separate transaction, so the applied
        // mark is only saved once the link deletions have run.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRemoveThreadIssue.this.getName(), metaData);
            }
        });
    }
}
