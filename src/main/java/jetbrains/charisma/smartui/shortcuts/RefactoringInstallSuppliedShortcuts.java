/*
 * Refactoring step that installs the supplied shortcuts and then, inside a transaction, records
 * this refactoring by name as applied in the application metadata entity.
 */
package jetbrains.charisma.smartui.shortcuts;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringInstallSuppliedShortcuts extends Refactoring {

  @Override
  public void apply(final Entity entity) {
    SuppliedShortcuts.install();
    // The record is written only after install returns, so if install throws, the refactoring is
    // not marked as applied.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringInstallSuppliedShortcuts.this.getName(), entity);
      }
    });
  }
}
