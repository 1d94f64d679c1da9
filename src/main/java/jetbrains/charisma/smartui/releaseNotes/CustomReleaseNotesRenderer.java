package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public interface CustomReleaseNotesRenderer {
  String render(Map<String, Object> data, Entity issue);
}
