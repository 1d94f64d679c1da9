/*
 * Runs every enabled license updater inside one transaction, sorted by ordinal(), and passes the
 * caller's flag through as ignorePeriod.
 */
package jetbrains.charisma.main;

import java.util.Collection;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class LicenseUpdaters {

  private Collection<LicenseUpdater> myUpdaters;

  public void doUpdate(final boolean ignoreLastUpdateTime) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Iterable<LicenseUpdater> orderedUpdaters = getUpdaters();
        // The true argument asks for ascending order, so an updater with ordinal 0 runs before one
        // with ordinal 5. The sort produces a new sequence and does not reorder the stored
        // collection.
        orderedUpdaters = Sequence.fromIterable(orderedUpdaters).sort(new ISelector<LicenseUpdater, Comparable<?>>() {
          public Comparable<?> select(LicenseUpdater it) {
            return it.ordinal();
          }
        }, true);

        for (LicenseUpdater licenseUpdater : Sequence.fromIterable(orderedUpdaters)) {
          // A disabled updater is still sorted but is skipped here.
          if (licenseUpdater.isEnabled()) {
            licenseUpdater.doUpdate(ignoreLastUpdateTime);
          }
        }
      }
    });
  }

  public Collection<LicenseUpdater> getUpdaters() {
    return myUpdaters;
  }

  public void setUpdaters(Collection<LicenseUpdater> value) {
    myUpdaters = value;
  }

}
