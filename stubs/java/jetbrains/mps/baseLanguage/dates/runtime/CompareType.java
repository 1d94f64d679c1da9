// Stand-in for the MPS dates runtime: how DateTimeOperations.compare compares two instants.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  EQ,
  NE
}
