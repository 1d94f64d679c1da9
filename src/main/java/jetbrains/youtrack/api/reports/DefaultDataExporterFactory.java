/*
 * Holds the exporters injected through setExporters and hands them out whole or picks one by MIME
 * type.
 */
package jetbrains.youtrack.api.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * The exporters set in the beans (setExporters).
 */
public class DefaultDataExporterFactory implements DataExporterFactory {
  private List<DataExporter> exporters = new ArrayList<DataExporter>();

  public void setExporters(List<DataExporter> exporters) {
    this.exporters = exporters;
  }

  public Iterable<DataExporter> getAll() {
    return exporters;
  }

  /**
   * The match is exact and case-sensitive, and the first match in list order wins. A null or
   * unknown type gives null.
   */
  public DataExporter forMime(String mimeType) {
    for (DataExporter exporter : exporters) {
      if (exporter.getMimeType().equals(mimeType)) {
        return exporter;
      }
    }
    return null;
  }
}
