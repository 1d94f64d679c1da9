/*
 * Holds the list of IssueTab entries, which stays null until setTabs is called.
 */
package jetbrains.charisma.plugins;

import java.util.List;

public class IssueTabs {
  private List<IssueTab> myTabs;

  public List<IssueTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<IssueTab> value) {
    myTabs = value;
  }
}
