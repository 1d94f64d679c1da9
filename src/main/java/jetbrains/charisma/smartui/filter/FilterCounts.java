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
}
