/*
 * Runs a one-off data migration over every WatchFolder entity. It first calls fixName on each
 * folder and flushes the session, then works in batches through doUnit, pinning each folder for
 * its owner where it is not yet pinned. A folder without an owner is logged and deleted instead.
 * When the batches finish, the migration is recorded as applied in the metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.watchFolder.RuleType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringPinWatchfolderToUser extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringPinWatchfolderToUser.class);

    public RefactoringPinWatchfolderToUser() {
    }

    @Override
    public void apply(final Entity metaData) {
        // fix names
        for (Entity it : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("WatchFolder")))) {
            ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).fixName(it);
        }
        // Flush the name fixes before the batches start, so that the batch queries below run
        // against the renamed state.
        DnqUtils.getCurrentTransientSession().flush();
        doUnit("Pinned %d watch-folders", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer batchSize) {
                // Each call runs the query again from the start with no skip offset. Folders
                // handled earlier are now pinned or removed, so they should no longer pass the
                // filter. The batch is copied into a list because the loop removes and changes the
                // entities the live query reads.
                final Iterable<Entity> toPin = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("WatchFolder"))).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity it) {
                        return !(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isWatched(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getOwner(it), RuleType.PINNED, it));
                    }
                }), batchSize)).toListSequence();
                for (Entity wf : toPin) {
                    final Entity owner = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(wf, "WatchFolder")).getOwner(wf);
                    // A folder with no owner cannot be pinned for anyone, so it is deleted after a
                    // warning. The warning uses the null-name placeholder when the folder has no
                    // name.
                    if (EntityOperations.equals(owner, null)) {
                        if (log.isWarnEnabled()) {
                            log.warn("WatchFolder with null owner (name: " + ((String) PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName())) + "), eliminate it: " + wf);
                        }
                        EntityOperations.remove(wf);
                    } else {
                        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(wf, "WatchFolder")).setPinned(owner, true, wf);
                    }
                }
                // The count includes both pinned and removed folders. For example, with batchSize
                // 100 and 30 unpinned folders left, this returns 30, and it returns 0 once none
                // match.
                return QueryOperations.getSize(toPin);
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
    }
}
