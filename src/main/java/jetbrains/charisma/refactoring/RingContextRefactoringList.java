/*
 * Adds nothing to AbstractRefactoringList; only its type differs from RefactoringList.
 */
package jetbrains.charisma.refactoring;

public class RingContextRefactoringList extends AbstractRefactoringList {}
