/*
 * Contract for one license update step: an enabled flag, the update itself and a sort position.
 */
package jetbrains.charisma.main;

public interface LicenseUpdater {

  boolean isEnabled();

  void doUpdate(boolean ignorePeriod);

  int ordinal();
}
