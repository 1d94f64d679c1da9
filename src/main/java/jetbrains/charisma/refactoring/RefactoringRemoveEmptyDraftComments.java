/*
 * Deletes draft comments whose text is empty or only whitespace. It looks only at drafts with no
 * attachments, no permitted group and no permitted user, and works in batches through doUnit, one
 * new transaction per batch. Two counters live outside the batch callback. One is a skip offset
 * that advances only past drafts that are kept. The other is a running count of deletions, logged
 * at the end before the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveEmptyDraftComments extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringRemoveEmptyDraftComments.class);

    public RefactoringRemoveEmptyDraftComments() {

    }

    @Override
    public void apply(final Entity metaData) {
        // Skip offset for the query. It counts only the drafts that were kept, because deleted
        // drafts drop out of the query result on their own.
        final Wrappers._int from = new Wrappers._int(0);
        // Total number of drafts deleted across all batches. It is logged once after doUnit
        // returns.
        final Wrappers._int deleted = new Wrappers._int(0);
        // The total passed for progress reporting is counted once, before anything is deleted,
        // using the same filter as the batch query.
        doUnit("%d comment drafts processed. Speed %1.1f issues/sec. Estimated finish at %s", QueryOperations.getSize(QueryOperations.query(null, "DraftComment", new And(new And(new LinkEqual("attachments", (Entity) null), new PropertyEqual("permittedGroup", (Comparable) null)), new PropertyEqual("permittedUser", (Comparable) null)))), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(final Integer batchSize) {
                final Wrappers._int processed = new Wrappers._int(0);
                // Each batch commits in its own new transaction, so deletions from earlier batches
                // are already gone when the next batch queries.
                _Txn.runNew(new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        // Example of the offset: with batchSize 100, suppose the first batch
                        // deletes 40 drafts and keeps 60. Then from becomes 60, and the next batch
                        // skips exactly those 60 kept drafts.
                        Iterable<Entity> comments = QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "DraftComment", new And(new And(new LinkEqual("attachments", (Entity) null), new PropertyEqual("permittedGroup", (Comparable) null)), new PropertyEqual("permittedUser", (Comparable) null))), from.value), batchSize);
                        for (Entity comment : Sequence.fromIterable((comments))) {
                            // Trailing spaces, tabs and line breaks are stripped first, so text
                            // made only of whitespace becomes empty. Missing text (null) also
                            // counts as empty.
                            if (isEmpty_jjolo6_a0a0b0a0a0a1a0a0c0c0a(StringUtils.stripEnd(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"), " \n\r\t"))) {
                                if (log.isTraceEnabled()) {
                                    log.trace("Delete empty draft comment for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "issue"), "Issue")).getId(AssociationSemantics.getToOne(comment, "issue")) + " by user " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "owner"), "login", String.class, "<no user>")));
                                }
                                deleted.value++;
                                EntityOperations.remove(comment);
                            } else {
                                from.value++;
                            }
                            // Counts every draft the batch looked at, whether it was deleted or
                            // kept.
                            processed.value++;
                        }
                    }
                });
                // Returns 0 only when the query yields nothing past the offset.
                return processed.value;
            }
        });
        // The summary is logged only when at least one draft was removed.
        if (deleted.value > 0 && log.isInfoEnabled()) {
            log.info("Deleted " + deleted.value + " empty comment drafts");
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);

    }

    /**
     * Returns true for null or a zero-length string. The caller has already stripped trailing
     * whitespace.
     */
    public static boolean isEmpty_jjolo6_a0a0b0a0a0a1a0a0c0c0a(String text) {

        return text == null || text.length() == 0;
    }

}
