/*
 * Applies the refactorings of a PluggedRefactoringContainer one by one against the
 * applicationMetaData entity. applyAll flattens the container's lists into one ordered list. For
 * each refactoring, applyRefactoring asks shouldApply in one transaction and then calls apply in
 * another, or outside any transaction when requireTnx returns false. Around the whole run it
 * suspends the environment's garbage collection, forces entity-store caching off and marks the
 * thread as ignored by the rule engine. Nested finally blocks undo these three steps in reverse
 * order.
 */
package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.Environment;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Refactoring {
  /**
   * Master switch for setCachingDisabled: while it is false, that method returns at once, so
   * applyAll neither turns caching off nor restores it.
   */
  public static boolean disableCaching = true;

  protected static Log log = LogFactory.getLog(Refactoring.class);
  /**
   * Defaults to the runtime class's fully qualified name, so each subclass gets its own key for
   * refactoringApplied unless setName replaces it.
   */
  private String name = getClass().getName();
  private boolean myRequiresRingToRun;

  /**
   * Returns false in test mode; otherwise it returns false once ApplicationMetaData reports that a
   * refactoring with this name was applied.
   */
  public boolean shouldApply(Entity applicationMetaData) {
    return !(ConfigurationUtil.isTestMode()) && !(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).refactoringApplied(getName(), applicationMetaData));
  }

  /**
   * Does nothing in this class; applyRefactoring passes it the applicationMetaData bean.
   */
  public void apply(Entity applicationMetaData) {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Hands the unit to RefactoringUtil along with this refactoring's name; the overload below also
   * passes a batch size.
   */
  protected void doUnit(String name, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
    RefactoringUtil.doUnit(name, unit, this.getName());
  }

  protected void doUnit(String name, int batchSize, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
    RefactoringUtil.doUnit(name, batchSize, unit, this.getName());
  }

  /**
   * When this returns false, applyRefactoring calls apply directly instead of wrapping it in
   * _Txn.run.
   */
  protected boolean requireTnx() {
    return true;
  }

  public boolean getRequiresRingToRun() {
    return myRequiresRingToRun;
  }

  public void setRequiresRingToRun(boolean value) {
    myRequiresRingToRun = value;
  }

  public Refactoring() {
  }

  public static void applyAll(final PluggedRefactoringContainer refactoringContainer) {
    long startTime = System.currentTimeMillis();
    if (log.isInfoEnabled()) {
      log.info("Starting " + refactoringContainer.getName() + "...");
    }
    PersistentEntityStoreImpl entityStore = ((PersistentEntityStoreImpl)ServiceLocator.getBean("persistentEntityStore"));
    final Environment env = entityStore.getEnvironment();
    env.suspendGC();
    try {
      // Read before caching is forced off, so the finally block restores the store's earlier
      // setting rather than always turning caching back on.
      boolean cachingWasDisabled = entityStore.getConfig().isCachingDisabled();
      setCachingDisabled(true);
      // The ignore registration made just below is undone in the inner finally, even when a
      // refactoring throws.
      try {
        ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        try {
          // Concatenates each list's refactorings in container order, so refactorings run list by
          // list; an instance present twice is visited twice.
          final List<Refactoring> allRefactorings = ListSequence.fromList(new ArrayList<Refactoring>());
          ListSequence.fromList(refactoringContainer.getRefactoringLists()).visitAll(new IVisitor<AbstractRefactoringList>() {
            public void visit(AbstractRefactoringList rl) {
              ListSequence.fromList(allRefactorings).addSequence(ListSequence.fromList(rl.getRefactorings()));
            }
          });
          ListSequence.fromList(allRefactorings).visitAll(new IVisitor<Refactoring>() {
            public void visit(Refactoring r) {
              applyRefactoring(r);
            }
          });
        } finally {
          ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      } finally {
        setCachingDisabled(cachingWasDisabled);
      }
    } finally {
      env.resumeGC();
    }
    long endTime = System.currentTimeMillis();
    // Rounds milliseconds to whole seconds, then splits them into minutes and seconds: 125400 ms
    // gives 125 s, logged as 2 min 5 sec.
    int elapsed = Math.round((float)(endTime - startTime) / 1000);
    if (log.isInfoEnabled()) {
      log.info(String.format("Completed %s in %d min %d sec", refactoringContainer.getName(), elapsed / 60, elapsed % 60));
    }
  }

  private static void applyRefactoring(final Refactoring refactoring) {
    // The holder carries the answer out of the anonymous transaction body, because the check and
    // the apply run in separate transactions.
    final Wrappers._boolean shouldApply = new Wrappers._boolean();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        shouldApply.value = refactoring.shouldApply((Entity)ServiceLocator.getBean("applicationMetaData"));
      }
    });
    if (shouldApply.value) {
      if (log.isDebugEnabled()) {
        log.debug("---------------------------------------------------");
      }
      if (log.isInfoEnabled()) {
        log.info("Apply refactoring: " + refactoring.getName());
      }
      if (refactoring.requireTnx()) {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            refactoring.apply((Entity)ServiceLocator.getBean("applicationMetaData"));
          }
        });
      } else {
        refactoring.apply((Entity)ServiceLocator.getBean("applicationMetaData"));
      }
      if (log.isDebugEnabled()) {
        log.debug("---------------------------------------------------");
      }
    }
  }

  public static void setCachingDisabled(boolean disable) {
    if (!(disableCaching)) {
      return;
    }

    PersistentEntityStoreConfig config = ((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getConfig();
    // Writes the config only when the requested value differs from the current one.
    if (disable != config.isCachingDisabled()) {
      config.setCachingDisabled(disable);
    }
  }
}
