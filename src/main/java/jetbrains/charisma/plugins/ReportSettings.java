/*
 * Exposes the full list of report rendering settings.
 */
package jetbrains.charisma.plugins;

import java.util.List;

public interface ReportSettings {
  List<YoutrackReportRenderingSettings> getAllSettingsList();
}
