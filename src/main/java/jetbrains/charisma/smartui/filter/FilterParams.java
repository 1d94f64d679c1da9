/*
 * Abstract holder for a set of found filter params, a total, a flag saying whether a queried param
 * is among them, and a calculator reference. The base calculate does nothing and isCalculated
 * returns true. Subclasses supply loadMore(boolean), and the no-argument loadMore passes true.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Set;

public abstract class FilterParams {
  /**
   * The field is volatile, so a total set by one thread is seen by threads reading getTotal.
   */
  private volatile int total;
  protected Set<FilterParam> foundParams;
  private boolean hasQueriedInFound;
  protected FilterParamsCalculator filterParamsCalculation;

  public FilterParams(Set<FilterParam> foundParams) {
    this.foundParams = foundParams;
  }

  public FilterParams() {
  }

  public void setFilterParamsCalculation(FilterParamsCalculator filterParamsCalculation) {
    this.filterParamsCalculation = filterParamsCalculation;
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

  public void calculate() {
  }

  public boolean isCalculated() {
    return true;
  }

  public void loadMore() {
    loadMore(true);
  }

  public abstract void loadMore(boolean all);
}
