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
      Integer newCount = QueryOperations.roughCount(filter.getIntersectedIssues());
      filterToCount.put(filter, newCount);
      return newCount;
    }
  }

  /**
   * Counts the issues of every value the side bar's calculated filters found; true once all filters are
   * calculated and counted (the counters can be shown), false while some are not or another update counts.
   */
  public boolean update(FiltersSideBar_HtmlTemplateComponent sideBar) {
    FilterParamsCalculator calculator = FiltersSideBar_HtmlTemplateComponent.get$FilterParamsCalculator(sideBar);
    if (calculator == null) {
      return false;
    }
    synchronized (this) {
      if (isCounting) {
        return false;
      }
      isCounting = true;
    }
    try {
      for (FilterParams params : calculator.filters.values()) {
        if (!(params.isCalculated())) {
          return false;
        }
        if (params.getFoundParams() != null) {
          for (FilterParam param : params.getFoundParams()) {
            getCount(param);
          }
        }
      }
      return true;
    } finally {
      synchronized (this) {
        isCounting = false;
      }
    }
  }
}
