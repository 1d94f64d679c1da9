/*
 * Contract for a listener that is handed the old and new short license parameters, plus an
 * isActive query.
 */
package jetbrains.charisma.main;

public interface LicenseParamsChangeListener {
  boolean isActive();

  void handle(CharismaLicenseCheckerContainer.LicenseParamsShort oldParams, CharismaLicenseCheckerContainer.LicenseParamsShort newParams);
}
