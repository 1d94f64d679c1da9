/*
 * Checks that LicenseHistoryImpl allows updates after licence expiry only while the current
 * licence text in applicationMetaData has been recorded, and that LicenseUpdaters runs only
 * enabled updaters, in order of ordinal. The first test swaps the licence blob of the shared
 * metadata entity and restores the earlier value in finally, so later tests see it unchanged. The
 * second test wires stub Updater objects that append their ordinal to one shared list.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.main.LicenseUpdater;
import jetbrains.charisma.main.LicenseUpdaters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.junit.Assert;
import org.junit.Test;

/**
 * The record of the licences the program's versions ran with, and the licence updaters. The licence
 * check itself is not part of the program.
 */
public class LicenseHistoryTest extends RunningProgram {
  @Test
  public void aLicenceRecordedForTheVersionAllowsUpdatesAfterItExpiresOnlyForThatLicence() {
    final Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    // The nanoTime suffix makes a licence text that differs from any recorded earlier, so the
    // first check is expected to be false.
    final String license = "licence " + System.nanoTime();
    final String before = inTransaction(() -> PrimitiveAssociationSemantics.getBlobAsString(metaData, "license"));
    setLicense(metaData, license);
    try {
      Assert.assertFalse(inTransaction(LicenseHistoryImpl::isUpdateAfterLicenseExpirationAllowed));

      // Calling update twice shows the record is not duplicated: exactly one LicenseHistory holds
      // this licence afterwards.
      LicenseHistoryImpl.update();
      LicenseHistoryImpl.update();
      Assert.assertTrue(inTransaction(LicenseHistoryImpl::isUpdateAfterLicenseExpirationAllowed));
      Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(QueryOperations.query(null, "LicenseHistory", new PropertyEqual("license", license)))));

      // Appending text makes the current licence an unrecorded one, so the permission turns false
      // again.
      setLicense(metaData, license + " changed");
      Assert.assertFalse(inTransaction(LicenseHistoryImpl::isUpdateAfterLicenseExpirationAllowed));
    } finally {
      setLicense(metaData, before);
    }
  }

  /**
   * Writes the blob in its own transaction, so later reads in new transactions see it committed.
   */
  private static void setLicense(final Entity metaData, final String license) {
    inTransaction(() -> {
      PrimitiveAssociationSemantics.setBlob(metaData, "license", license);
      return null;
    });
  }

  @Test
  public void theEnabledLicenceUpdatersRunInTheirOrder() {
    final List<Integer> ran = new ArrayList<Integer>();
    LicenseUpdaters updaters = new LicenseUpdaters();
    // The ordinals are given as 3, 1, 2 with 2 disabled; the expected [1, 3] shows both the
    // sorting and the skipping.
    updaters.setUpdaters(Arrays.asList(new Updater(3, true, ran), new Updater(1, true, ran), new Updater(2, false, ran)));
    updaters.doUpdate(true);
    Assert.assertEquals(Arrays.asList(1, 3), ran);
    Assert.assertNotNull(ServiceLocator.getBean("licenseUpdaters"));
  }

  /**
   * A stub that records its ordinal in the shared list on each doUpdate and ignores ignorePeriod.
   */
  private static class Updater implements LicenseUpdater {
    private final int ordinal;
    private final boolean enabled;
    private final List<Integer> ran;

    Updater(int ordinal, boolean enabled, List<Integer> ran) {
      this.ordinal = ordinal;
      this.enabled = enabled;
      this.ran = ran;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public void doUpdate(boolean ignorePeriod) {
      ran.add(ordinal);
    }

    public int ordinal() {
      return ordinal;
    }
  }
}
