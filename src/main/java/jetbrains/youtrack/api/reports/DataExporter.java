package jetbrains.youtrack.api.reports;

import jetbrains.charisma.misc.IssueListExportDataSource;

import webr.framework.runtime.response.ResponseAction;

/**
 * Exports an issue list into a file of one format.
 */
public interface DataExporter {
  String getId();

  String getMimeType();

  String getLocalizedName();

  ResponseAction export(IssueListExportDataSource dataSource) throws Exception;
}
