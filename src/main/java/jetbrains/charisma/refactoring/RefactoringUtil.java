/*
 * Helpers for data migrations that walk large sets of entities in bounded chunks, flushing or
 * committing between chunks and logging progress. The processInBatches variants take a page at a
 * time, either by a moving offset or always from the start, and flush the current session after
 * each page. doUnit and doUnitTransactionalNew repeatedly call a unit that handles up to a pack
 * size and returns how many it handled; they stop at zero and log speed and an estimated finish.
 * doUnitWithTimeoutFlush bounds each new transaction by elapsed time instead. renameProperty is
 * built on doUnit.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Locale;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class RefactoringUtil {
  protected static Log log = LogFactory.getLog(RefactoringUtil.class);

  private RefactoringUtil() {
  }

  /**
   * A total of -1 turns off the estimate, so the logged finish time is just the current time.
   */
  public static void doUnit(String message, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String refactoringName) {
    doUnit(message, -1, unit, refactoringName);
  }

  public static void processInBatches(String message, Iterable<Entity> elements, _FunctionTypes._void_P1_E0<? super Entity> process, final int page) {
    boolean goOn = true;
    int skip = 0;
    while (goOn) {
      goOn = false;

      // skip + page - skip is just page. Each pass re-reads elements from offset skip, so
      // processing must leave already seen items in place; processInBatchesReducingSequence is for
      // sequences that shrink.
      for (Entity value : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(elements, skip), skip + page - skip)).toListSequence()) {
        goOn = true;
        skip++;
        process.invoke(value);
      }
      DnqUtils.getCurrentTransientSession().flush();

      // The last, empty pass logs only when nothing was processed at all. For example, 250
      // elements with page 100 log 100, 200 and 250, while an empty input logs 0.
      if ((goOn || skip == 0) && log.isInfoEnabled()) {
        log.info(String.format(message, skip));
      }

    }
  }

  public static <T> void processListInBatches(String message, List<T> elements, _FunctionTypes._void_P1_E0<? super T> process, final int page) {
    boolean goOn = true;
    int skip = 0;
    while (goOn) {
      goOn = false;

      // Same offset paging as processInBatches, but over an in-memory list.
      for (T value : ListSequence.fromList(elements).page(skip, skip + page).toListSequence()) {
        goOn = true;
        skip++;
        process.invoke(value);
      }
      DnqUtils.getCurrentTransientSession().flush();

      if ((goOn || skip == 0) && log.isInfoEnabled()) {
        log.info(String.format(message, skip));
      }

    }
  }

  public static <T> void processInBatchesReducingSequence(String message, Iterable<T> elements, _FunctionTypes._void_P1_E0<? super T> process, final int page) {
    boolean goOn = true;
    int processed = 0;
    while (goOn) {
      goOn = false;

      // Always takes from the start, so process must remove each item from elements (for example
      // by changing what the query matches); otherwise the same items come back and the loop never
      // ends.
      for (T value : Sequence.fromIterable(elements).take(page).toListSequence()) {
        goOn = true;
        process.invoke(value);
        processed++;
      }
      DnqUtils.getCurrentTransientSession().flush();

      // A null message turns logging off.
      if (message != null && (goOn || processed == 0) && log.isInfoEnabled()) {
        log.info(String.format(message, processed));
      }
    }
  }

  /**
   * Like doUnit, but each pack runs in its own new transaction via _Txn.runNew, and its size is
   * packSize instead of 100.
   */
  public static void doUnitTransactionalNew(String message, final int total, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String refactoringName, final int packSize) {
    int totalProcessed = 0;
    while (true) {
      final long start = System.currentTimeMillis();
      final Wrappers._int unitProcessed = new Wrappers._int();

      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          unitProcessed.value = unit.invoke(packSize);
        }
      });

      // A pack that handled nothing is the only way out of the loop.
      if (unitProcessed.value == 0) {
        return;
      }

      totalProcessed += unitProcessed.value;

      // Items per millisecond of this pack alone; e.g. 500 items in 250 ms give 2, logged as 2000
      // per second.
      final float speedInMs = unitProcessed.value / (float) (System.currentTimeMillis() - start);
      Long estimatedFinish = System.currentTimeMillis();
      if (total > 0) {
        int left = total - totalProcessed;
        // With total 10000 and 500 done at 2 per ms, 9500 / 2 = 4750 ms are added to now; without
        // a total the estimate stays at now.
        estimatedFinish += (long) (left / speedInMs);
      }

      if (log.isInfoEnabled()) {
        log.info(String.format(refactoringName + ": " + message, totalProcessed, speedInMs * 1000, DateTimeOperations.print(DateTimeOperations.convert(estimatedFinish, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH)));
      }
    }
  }

  /**
   * Runs unit in the caller's transaction with packs of 100, flushing the session after each pack
   * before the next one starts.
   */
  public static void doUnit(String message, final int total, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String refactoringName) {
    int totalProcessed = 0;
    while (true) {
      long start = System.currentTimeMillis();

      int processed = unit.invoke(100);
      if (processed == 0) {
        return;
      }

      DnqUtils.getCurrentTransientSession().flush();

      totalProcessed += processed;

      final float speedInMs = processed / (float) (System.currentTimeMillis() - start);
      Long estimatedFinish = System.currentTimeMillis();
      if (total > 0) {
        int left = total - totalProcessed;
        estimatedFinish = System.currentTimeMillis() + (long) (left / speedInMs);
      }

      if (log.isInfoEnabled()) {
        log.info(refactoringName + ": " + String.format(message, totalProcessed, speedInMs * 1000, DateTimeOperations.print(DateTimeOperations.convert(estimatedFinish, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH)));
      }
    }
  }

  public static void renameProperty(final String entityType, final String oldName, final String newName, final Class<? extends Comparable> propertyType, String refactoringName) {
    // Counts every entity of the type, not only those holding the old property, so the estimate
    // covers all of them.
    int total = QueryOperations.getSize(QueryOperations.queryGetAll(entityType));
    doUnit(entityType + "[" + oldName + "->" + newName + "]: for %d entities property is renamed. Speed %1.1f instances/sec. Estimated finish at %s", total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packSize) {
        // Queries anew for each pack. Every handled entity gets its old property cleared, so the
        // query shrinks and always starts at unhandled entities, until it is empty and the unit
        // returns 0.
        Iterable<Entity> pack = QueryOperations.query(null, entityType, new PropertyNotNull(oldName));

        List<Entity> toRefactor = Sequence.fromIterable(QueryOperations.take(pack, packSize)).toListSequence();
        for (Entity entity : ListSequence.fromList(toRefactor)) {
          Comparable value = (Comparable) PrimitiveAssociationSemantics.get(entity, oldName, propertyType, null);

          PrimitiveAssociationSemantics.set(entity, newName, value, propertyType);
          PrimitiveAssociationSemantics.set(entity, oldName, null, propertyType);
        }
        return QueryOperations.getSize(toRefactor);
      }
    }, refactoringName);
  }

  public static void renameEntityType(String oldName, String newName) {
    // Does nothing when no entity type has the old name.
    if (((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).entityTypeExists(oldName)) {
      ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).renameEntityTypeRefactoring(oldName, newName);
    }
  }

  /**
   * Each round opens a new transaction and processes entities from getTail, passing how many were
   * handled so far, until timeout milliseconds pass. A round that handles none logs "finished" and
   * returns.
   */
  public static void doUnitWithTimeoutFlush(final String message, final _FunctionTypes._return_P1_E0<? extends Iterable<Entity>, ? super Integer> getTail, final _FunctionTypes._void_P1_E0<? super Entity> process, String refactoringName, final long timeout) {
    final Wrappers._int totalProcessed = new Wrappers._int(0);
    while (true) {
      final Wrappers._long unitElapsedTime = new Wrappers._long(0L);
      final Wrappers._int unitProcessed = new Wrappers._int(0);

      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          long start = System.currentTimeMillis();
          for (Entity entity : Sequence.fromIterable(getTail.invoke(totalProcessed.value))) {
            process.invoke(entity);
            unitProcessed.value++;

            unitElapsedTime.value = System.currentTimeMillis() - start;
            // Time is checked after each entity, so a round with anything to do handles at least
            // one entity even if that overruns timeout.
            if (unitElapsedTime.value >= timeout) {
              break;
            }
          }
        }
      });

      if (unitProcessed.value == 0) {
        if (log.isInfoEnabled()) {
          log.info(refactoringName + ": finished");
        }

        return;
      }

      totalProcessed.value += unitProcessed.value;

      // Entities per second for the round; e.g. 300 in 1500 ms give 200.
      final float speedEntityPerSeconds = unitProcessed.value * 1000.0F / unitElapsedTime.value;

      if (log.isInfoEnabled()) {
        log.info(String.format(refactoringName + ": " + message, totalProcessed.value, speedEntityPerSeconds));
      }
    }
  }
}
