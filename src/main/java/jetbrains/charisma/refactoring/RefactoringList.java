/*
 * Subclass of AbstractRefactoringList that adds no fields or behaviour.
 */
package jetbrains.charisma.refactoring;

public class RefactoringList extends AbstractRefactoringList {}
