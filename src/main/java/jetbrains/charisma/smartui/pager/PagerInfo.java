package jetbrains.charisma.smartui.pager;

import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The paging of the issue list of a window: the page that starts at a row of the issues found by the filter, its
 * size the user's results per page (Integer.MAX_VALUE: all), and the page buttons around the current page.
 * update() finds the issues again (after the search, the page size or the data changed).
 */
public class PagerInfo {
  public static final List<Integer> PAGE_SIZES = Arrays.asList(10, 25, 50, 100, 250, 500, Integer.MAX_VALUE);
  private static final int PAGE_BUTTONS = 10;

  private final FilterData filterData;
  private final int offset;
  private int pageSize;
  private int totalSize;
  private IssuesDTO issues;

  public PagerInfo(FilterData filterData, Integer firstRow) {
    this.filterData = filterData;
    this.offset = firstRow == null || firstRow < 0 ? 0 : firstRow;
    update();
  }

  public void update() {
    pageSize = Math.max(1, IssueRequestDataHolder.get().getSearchRequest().getResultsPerPage());
    Iterable<Entity> found = filterData.getIssues(true, true);
    totalSize = QueryOperations.getSize(found);
    Entity lastOnPrevPage = offset > 0 && offset <= totalSize ? QueryOperations.getFirst(QueryOperations.skip(found, offset - 1)) : null;
    int ordered = (int) Math.max(0, filterData.getNumberOfOrderedIssues() - offset);
    issues = new IssuesDTO(QueryOperations.skip(found, offset), pageSize, true, lastOnPrevPage, ordered, offset);
  }

  public IssuesDTO getIssuesDTO() {
    return issues;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public boolean isExactTotalSize() {
    return true;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean hasPrevPage() {
    return offset > 0;
  }

  public boolean hasNextPage() {
    return (long) offset + pageSize < totalSize;
  }

  public int getPrevPageFirstRow() {
    return Math.max(0, offset - pageSize);
  }

  public int getNextPageFirstRow() {
    return offset + pageSize;
  }

  public int getLastPageFirstRow(int foundIssues) {
    return Math.max(0, (totalSize - 1) / pageSize * pageSize);
  }

  public int getPageButtonsCount() {
    return Math.min(PAGE_BUTTONS, getPagesCount());
  }

  public int getPageButtonFirstRow(int button) {
    return (getFirstButtonPage() + button) * pageSize;
  }

  public int getPageButtonPage(int button) {
    return getFirstButtonPage() + button + 1;
  }

  public boolean isCurrentPageButton(int button) {
    return getFirstButtonPage() + button == offset / pageSize;
  }

  public boolean hasInvisibleLeadingPageButtons() {
    return getFirstButtonPage() > 0;
  }

  public boolean hasInvisibleTrailingPageButtons() {
    return getFirstButtonPage() + getPageButtonsCount() < getPagesCount();
  }

  private int getPagesCount() {
    return Math.max(1, (int) (((long) totalSize + pageSize - 1) / pageSize));
  }

  // the buttons are centered on the current page as far as the pages allow
  private int getFirstButtonPage() {
    return Math.max(0, Math.min(offset / pageSize - PAGE_BUTTONS / 2, getPagesCount() - PAGE_BUTTONS));
  }
}
