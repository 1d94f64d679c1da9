package jetbrains.youtrack.api.reports;

/**
 * Bean "dataExporterFactory": the formats issue lists export to.
 */
public interface DataExporterFactory {
  Iterable<DataExporter> getAll();

  /**
   * The exporter of the mime type, or null.
   */
  DataExporter forMime(String mimeType);
}
