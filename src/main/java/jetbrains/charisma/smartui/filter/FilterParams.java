package jetbrains.charisma.smartui.filter;

import java.util.Set;

public abstract class FilterParams {
  private volatile int total;
  protected Set<FilterParam> foundParams;
  private boolean hasQueriedInFound;
  protected volatile FilterParamsCalculation filterParamsCalculation;

  public FilterParams(Set<FilterParam> foundParams) {
    this.foundParams = foundParams;
  }

  public FilterParams() {
  }

  public Set<FilterParam> getFoundParams() {
    return foundParams;
  }

  public void setHasQueriedInFound(boolean hasQueriedInFound) {
    this.hasQueriedInFound = hasQueriedInFound;
  }

  public boolean getHasQueriedInFound() {
    return hasQueriedInFound;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  /**
   * Told when the parameters are (re)calculated.
   */
  public void setFilterParamsCalculation(FilterParamsCalculation filterParamsCalculation) {
    this.filterParamsCalculation = filterParamsCalculation;
  }

  public void calculate() {
  }

  public boolean isCalculated() {
    return true;
  }

  public void loadMore() {
    loadMore(true);
  }

  public abstract void loadMore(boolean all);

  /**
   * Is told when filter parameters are calculated.
   */
  public interface FilterParamsCalculation {
    void updateFilterParams(FilterParams params);
  }
}
