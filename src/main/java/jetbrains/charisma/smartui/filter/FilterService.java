/*
 * Keeps the current filter params, keyed by id, in the session field "filterParams". reset clears
 * the map, setFilters replaces it, and getFilterParam looks one up by id, returning null when no
 * map is stored.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

import webr.framework.controller.BaseApplication;

public class FilterService {
  private FilterService() {
  }

  public static void reset() {
    BaseApplication.setSessionField("filterParams", null, false);
  }

  public static void setFilters(final Map<String, FilterParam> params) {
    BaseApplication.setSessionField("filterParams", params, false);
  }

  public static FilterParam getFilterParam(String id) {
    if ((Map) BaseApplication.getSessionField("filterParams", false) == null) {
      return null;
    }
    return (FilterParam) MapSequence.fromMap((Map) BaseApplication.getSessionField("filterParams", false)).get(id);
  }
}
