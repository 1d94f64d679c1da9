/*
 * Groups refactoring lists under a display name; Refactoring.applyAll flattens these lists in
 * order and logs the name when it starts and when it finishes.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

public class PluggedRefactoringContainer {
  private List<AbstractRefactoringList> myRefactoringLists;
  private String myName;

  public List<AbstractRefactoringList> getRefactoringLists() {
    return myRefactoringLists;
  }

  public void setRefactoringLists(List<AbstractRefactoringList> value) {
    myRefactoringLists = value;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public PluggedRefactoringContainer() {
  }
}
