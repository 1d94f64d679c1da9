/*
 * Describes one report type: its type string, its display name, and a menu URL built for a given
 * id.
 */
package jetbrains.charisma.plugins;

public interface YoutrackReportRenderingSettings {
    public String getType();

    public String getTypeDisplayName();

    public String getMenuItemUrl(String id);
}
