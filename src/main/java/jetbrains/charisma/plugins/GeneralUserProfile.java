/*
 * Per-user profile settings: the owning user entity, locale, time zone, date field format, an
 * optional filter folder, the last created issue and flags for online status tracking, batch
 * silent apply suggestions and markdown, plus marking Feature items as seen and asking whether one
 * is still unseen.
 */
package jetbrains.charisma.plugins;

import java.util.Locale;

import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

public interface GeneralUserProfile {
  void saveAsSeen(Feature panel);
  boolean isUnseen(Feature updatePanel);

  boolean isTrackOnlineStatus();
  boolean isSuggestBatchSilentApply();
  boolean isUseMarkdown();

  Entity getUser();

  @Nullable
  Entity getFilterFolder();

  Entity getLastCreatedIssue();

  DateTimeZone getTimeZone();

  Locale getLocale();
  void setLocale(Locale locale);

  String getDateFieldFormat();
  void setDateFieldFormat(String format);

  void setTimeZone(DateTimeZone timeZone);

  void setFilterFolder(@Nullable Entity folder);

  void setLastCreatedIssue(Entity lastCreatedIssue);

  void setTrackOnlineStatus(boolean trackOnlineStatus);
  void setSuggestBatchSilentApply(boolean suggestBatchSilentApply);

  void setUseMarkdown(boolean useMarkdown);
}
