/*
 * Caches a rough issue count per sidebar filter value. getCount fills the cache on a miss, while
 * update empties it and refills it for every parameter the sidebar's calculator offers, both under
 * the instance's lock.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class FilterCounts {

  private Map<FilterParam, Integer> filterToCount = new HashMap<FilterParam, Integer>();

  private boolean isCounting = false;

  public FilterCounts() {
  }

  public int getCount(FilterParam filter) {
    synchronized (this) {
      final Integer oldCount = filterToCount.get(filter);
      if (oldCount != null) {
        return oldCount;
      }
      // The count is computed while the lock is held, so concurrent callers wait instead of
      // counting the same filter twice.
      Integer newCount = QueryOperations.roughCount(filter.getIntersectedIssues());
      filterToCount.put(filter, newCount);
      return newCount;
    }
  }

  /**
   * Counts the values the sidebar offers anew; true when the counts are ready to show.
   */
  public boolean update(FiltersSideBar_HtmlTemplateComponent sideBar) {
    FilterParamsCalculator calculator = FiltersSideBar_HtmlTemplateComponent.get$FilterParamsCalculator(sideBar);
    synchronized (this) {
      filterToCount.clear();
    }
    // With no calculator the cache is simply left empty.
    if (calculator != null) {
      for (FilterParam param : calculator.getParams().values()) {
        getCount(param);
      }
    }
    return true;
  }
}
