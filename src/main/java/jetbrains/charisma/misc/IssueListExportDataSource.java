package jetbrains.charisma.misc;

import jetbrains.exodus.entitystore.Entity;

/**
 * The issues of an issue list to export (DataExporter).
 */
public class IssueListExportDataSource {
  private final Iterable<Entity> issues;

  public IssueListExportDataSource(Iterable<Entity> issues) {
    this.issues = issues;
  }

  public Iterable<Entity> getIssues() {
    return issues;
  }
}
