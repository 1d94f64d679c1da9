/*
 * Holds a mutable list of Refactoring objects through a plain getter and setter; the list stays
 * null until set.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

public class AbstractRefactoringList {
  private List<Refactoring> myRefactorings;

  public List<Refactoring> getRefactorings() {
    return myRefactorings;
  }

  public void setRefactorings(List<Refactoring> value) {
    myRefactorings = value;
  }

  public AbstractRefactoringList() {
  }
}
