/*
 * Holds a callback that takes an Integer; it is set and read through the two accessors.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface WatchFolderFilterCreator {
  void setOrderedIssuesCallback(_FunctionTypes._void_P1_E0<? super Integer> callback);

  _FunctionTypes._void_P1_E0<? super Integer> getOrderedIssuesCallback();
}
