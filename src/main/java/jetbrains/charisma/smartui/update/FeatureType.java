/*
 * Visibility class of a feature: ADMIN entries are hidden from users without read permissions.
 */
package jetbrains.charisma.smartui.update;

public enum FeatureType {
  COMMON,
  ADMIN
}
