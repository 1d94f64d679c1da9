package jetbrains.charisma.smartui.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.FieldPool;
import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

/**
 * The facets of the filter sidebar: for each field that groups issues, the values the found issues have (computed
 * lazily), and every value offered, by id.
 */
public class FilterParamsCalculator {
  final Map<IField, FilterParams> filters = new LinkedHashMap<IField, FilterParams>();
  private final Map<String, FilterParam> params = new LinkedHashMap<String, FilterParam>();

  public FilterParamsCalculator(FilterData filterData) {
    Iterable<Entity> issues = filterData.getIssues(true, false);
    Entity project = DnqUtils.as(filterData.getFolder(), "Project");
    for (QueryField field : FieldPool.get().getFields(project == null ? null : QueryOperations.singleton(project))) {
      if (field.isFilterGroup()) {
        FilterParams fieldParams = LazyLoadFilterParams.createFilterParams(issues, project, field, filterData.getUser(), true, filterData.getFilter(), true);
        fieldParams.setFilterParamsCalculation(this);
        filters.put(field, fieldParams);
        if (fieldParams.isCalculated()) {
          updateFilterParams(fieldParams);
        }
      }
    }
  }

  /**
   * Takes the values of a facet once they are computed.
   */
  public void updateFilterParams(FilterParams filterParams) {
    synchronized (params) {
      for (FilterParam param : filterParams.getFoundParams()) {
        params.put(param.getId(), param);
      }
    }
  }

  public Map<String, FilterParam> getParams() {
    synchronized (params) {
      return new LinkedHashMap<String, FilterParam>(params);
    }
  }
}
