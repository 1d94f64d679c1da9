package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of reports that can be made from an issue list (bean youtrackReportSettingsList), as configured.
 */
public class ReportSettingsList implements ReportSettings {
  private List<YoutrackReportRenderingSettings> settings = new ArrayList<YoutrackReportRenderingSettings>();

  public List<YoutrackReportRenderingSettings> getAllSettingsList() {
    return settings;
  }

  public void setSettings(List<YoutrackReportRenderingSettings> settings) {
    this.settings = settings;
  }
}
