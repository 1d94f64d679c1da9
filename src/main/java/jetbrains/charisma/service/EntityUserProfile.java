/*
 * Reads and writes a user's settings through the four profile interfaces, going through the user's
 * profile link on every call. Boolean settings use get and set with a per-setting default, and
 * text settings use getString and setString. The rest are stored as links or Integer properties.
 * Time zone and locale are stored as their text ids and turned back into objects on read, falling
 * back to the server's zone and the program's language. Feature seen-state is delegated to the
 * UserProfile persistent class, and field visibility to the field itself.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.plugins.IssuesListUserProfile;
import jetbrains.charisma.plugins.MPSNotificationsUserProfile;
import jetbrains.charisma.smartui.keyword.FieldPoolUtil;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * A user's settings, kept as properties and links of the user's UserProfile entity (user.profile); a setting
 * never written has its default. The notification settings are kept negated ("notAutoWatchOnComment",
 * "disableEmailNotifications", ...), as InaccessibleUserProfileImpl writes them.
 */
public class EntityUserProfile implements GeneralUserProfile, DisplayUserProfile, IssuesListUserProfile, MPSNotificationsUserProfile {
  /**
   * The user this view wraps; every setting is read through its profile link, never copied into
   * this object.
   */
  private final Entity user;

  public EntityUserProfile(Entity user) {
    this.user = user;
  }

  /**
   * Looked up anew on each call, so each getter and setter works on the profile the user links to
   * at that moment.
   */
  private Entity profile() {
    return AssociationSemantics.getToOne(user, "profile");
  }

  /**
   * Returns defaultValue when the profile has no value for name; e.g. on a fresh profile
   * isTrackOnlineStatus gives true and isUseMarkdown gives false.
   */
  private boolean get(String name, boolean defaultValue) {
    return PrimitiveAssociationSemantics.get(profile(), name, Boolean.class, defaultValue);
  }

  /**
   * Writes the value as a Boolean property, so from then on get no longer uses the default.
   */
  private void set(String name, boolean value) {
    PrimitiveAssociationSemantics.set(profile(), name, value, Boolean.class);
  }

  /**
   * Null when the property was never written; the callers read null as "use the default".
   */
  private String getString(String name) {
    return PrimitiveAssociationSemantics.get(profile(), name, String.class, null);
  }

  private void setString(String name, String value) {
    PrimitiveAssociationSemantics.set(profile(), name, value, String.class);
  }

  public Entity getUser() {
    return user;
  }

  // general

  public void saveAsSeen(Feature feature) {
    ((UserProfileImpl) DnqUtils.getPersistentClassInstance(profile(), "UserProfile")).saveAsSeen(feature, profile());
  }

  /**
   * Delegates to the UserProfile persistent class with the profile entity passed in, as saveAsSeen
   * does.
   */
  public boolean isUnseen(Feature feature) {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(profile(), "UserProfile")).isUnseen(feature, profile());
  }

  /**
   * Default true: online status is tracked until the user turns it off.
   */
  public boolean isTrackOnlineStatus() {
    return get("trackOnlineStatus", true);
  }

  public void setTrackOnlineStatus(boolean value) {
    set("trackOnlineStatus", value);
  }

  public boolean isSuggestBatchSilentApply() {
    return get("suggestBatchSilentApply", false);
  }

  public void setSuggestBatchSilentApply(boolean value) {
    set("suggestBatchSilentApply", value);
  }

  public boolean isUseMarkdown() {
    return get("useMarkdown", false);
  }

  public void setUseMarkdown(boolean value) {
    set("useMarkdown", value);
  }

  public Entity getFilterFolder() {
    return AssociationSemantics.getToOne(profile(), "filterFolder");
  }

  public void setFilterFolder(Entity folder) {
    DirectedAssociationSemantics.setToOne(profile(), "filterFolder", folder);
  }

  public Entity getLastCreatedIssue() {
    return AssociationSemantics.getToOne(profile(), "lastCreatedIssue");
  }

  public void setLastCreatedIssue(Entity issue) {
    DirectedAssociationSemantics.setToOne(profile(), "lastCreatedIssue", issue);
  }

  /**
   * The user's time zone, by default the server's.
   */
  public DateTimeZone getTimeZone() {
    // The zone is kept as its id text, e.g. "Europe/Berlin"; an id Joda does not know makes forID
    // throw IllegalArgumentException.
    String id = getString("timeZone");
    return (id == null ? DateTimeZone.getDefault() : DateTimeZone.forID(id));
  }

  public void setTimeZone(DateTimeZone timeZone) {
    // A null zone writes null, which getTimeZone reads back as the server's default.
    setString("timeZone", (timeZone == null ? null : timeZone.getID()));
  }

  /**
   * The user's language, by default the program's.
   */
  public Locale getLocale() {
    // Kept as a BCP 47 language tag: Locale.GERMANY is stored as "de-DE" and read back with the
    // same language and country.
    String tag = getString("locale");
    // The fallback asks the localizer bean on each call, so a change of the program's language
    // reaches users who never chose one.
    return (tag == null ? ((Localizer) ServiceLocator.getBean("localizer")).getLocale() : Locale.forLanguageTag(tag));
  }

  public void setLocale(Locale locale) {
    // A null locale writes null, so getLocale falls back to the program's language again.
    setString("locale", (locale == null ? null : locale.toLanguageTag()));
  }

  /**
   * The name of the date format chosen (DateTimeFormatters), null for the default one.
   */
  public String getDateFieldFormat() {
    return getString("dateFieldFormat");
  }

  public void setDateFieldFormat(String format) {
    setString("dateFieldFormat", format);
  }

  // display

  public boolean isExceptionsExpanded() {
    // Defaults differ per setting, false here and true for showSimilarIssues; changing a default
    // changes what every user who never saved that setting sees.
    return get("exceptionsExpanded", false);
  }

  public void setExceptionsExpanded(boolean value) {
    set("exceptionsExpanded", value);
  }

  public boolean isShowSimilarIssues() {
    return get("showSimilarIssues", true);
  }

  public void setShowSimilarIssues(boolean value) {
    set("showSimilarIssues", value);
  }

  public boolean isShowVcsPromo() {
    return get("showVcsPromo", false);
  }

  public void setShowVcsPromo(boolean value) {
    set("showVcsPromo", value);
  }

  public boolean isFeedSortAsc() {
    return get("feedSortAsc", true);
  }

  public void setFeedSortAsc(boolean value) {
    set("feedSortAsc", value);
  }

  public boolean isShowPropertiesOnTheLeft() {
    return get("showPropertiesOnTheLeft", false);
  }

  public void setShowPropertiesOnTheLeft(boolean value) {
    set("showPropertiesOnTheLeft", value);
  }

  public boolean isDistractionFreeMode() {
    return get("distractionFreeMode", false);
  }

  public void setDistractionFreeMode(boolean value) {
    set("distractionFreeMode", value);
  }

  public boolean isNaturalCommentsOrder() {
    return get("naturalCommentsOrder", true);
  }

  public void setNaturalCommentsOrder(boolean value) {
    set("naturalCommentsOrder", value);
  }

  public boolean isShowCommentsInActivityStream() {
    return get("showCommentsInActivityStream", true);
  }

  public void setShowCommentsInActivityStream(boolean value) {
    set("showCommentsInActivityStream", value);
  }

  public boolean isShowWorkItemsInActivityStream() {
    return get("showWorkItemsInActivityStream", true);
  }

  public void setShowWorkItemsInActivityStream(boolean value) {
    set("showWorkItemsInActivityStream", value);
  }

  public boolean isShowVcsChangesInActivityStream() {
    return get("showVcsChangesInActivityStream", true);
  }

  public void setShowVcsChangesInActivityStream(boolean value) {
    set("showVcsChangesInActivityStream", value);
  }

  public boolean isShowReviewsInActivityStream() {
    return get("showReviewsInActivityStream", true);
  }

  public void setShowReviewsInActivityStream(boolean value) {
    set("showReviewsInActivityStream", value);
  }

  public boolean isShowLinksUnderDescription() {
    return get("showLinksUnderDescription", true);
  }

  public void setShowLinksUnderDescription(boolean value) {
    set("showLinksUnderDescription", value);
  }

  public boolean isExpandChangesInActivityStream() {
    return get("expandChangesInActivityStream", false);
  }

  /**
   * A null Boolean is stored as false, since Boolean.TRUE.equals(null) is false; only TRUE stores
   * true.
   */
  public void setExpandChangesInActivityStream(Boolean value) {
    set("expandChangesInActivityStream", Boolean.TRUE.equals(value));
  }

  public boolean isLinksPanelExpanded() {
    return get("linksPanelExpanded", true);
  }

  public void setLinksPanelExpanded(boolean value) {
    set("linksPanelExpanded", value);
  }

  public boolean isUseAbsoluteDates() {
    return get("useAbsoluteDates", false);
  }

  /**
   * As in setExpandChangesInActivityStream, a null from the caller is stored as false.
   */
  public void setUseAbsoluteDates(Boolean value) {
    set("useAbsoluteDates", Boolean.TRUE.equals(value));
  }

  /**
   * The name of the page theme chosen, null for the default one.
   */
  public String getUiTheme() {
    return getString("uiTheme");
  }

  public void setUiTheme(String value) {
    setString("uiTheme", value);
  }

  public int getFirstDayOfWeek() {
    // Stored as an Integer in Joda's numbering, Monday 1 to Sunday 7; an unset value gives MONDAY.
    return PrimitiveAssociationSemantics.get(profile(), "firstDayOfWeek", Integer.class, DateTimeConstants.MONDAY);
  }

  public void setFirstDayOfWeek(int value) {
    PrimitiveAssociationSemantics.set(profile(), "firstDayOfWeek", value, Integer.class);
  }

  // issue list

  public boolean isIssueListTreeView() {
    return get("issueListTreeView", false);
  }

  public void setIssueListTreeView(boolean value) {
    set("issueListTreeView", value);
  }

  public boolean isShowSidebar() {
    return get("showSidebar", true);
  }

  public void setShowSidebar(boolean value) {
    set("showSidebar", value);
  }

  public boolean isProjectsExpanded() {
    return get("projectsExpanded", true);
  }

  public void setProjectsExpanded(boolean value) {
    set("projectsExpanded", value);
  }

  public boolean isSavedSearchesExpanded() {
    return get("savedSearchesExpanded", true);
  }

  public void setSavedSearchesExpanded(boolean value) {
    set("savedSearchesExpanded", value);
  }

  public boolean isTagsExpanded() {
    return get("tagsExpanded", true);
  }

  public void setTagsExpanded(boolean value) {
    set("tagsExpanded", value);
  }

  public boolean isSortTextByRelevance() {
    return get("sortTextByRelevance", true);
  }

  public void setSortTextByRelevance(boolean value) {
    set("sortTextByRelevance", value);
  }

  public int getIssueListDetailLevel() {
    return PrimitiveAssociationSemantics.get(profile(), "issueListDetailLevel", Integer.class, null);
  }

  public void setIssueListDetailLevel(int value) {
    // Kept as an Integer property of the profile, like firstDayOfWeek.
    PrimitiveAssociationSemantics.set(profile(), "issueListDetailLevel", value, Integer.class);
  }

  /**
   * A field keeps which users show it (IField.setVisible).
   */
  public void setFieldVisible(IField field, boolean visible) {
    field.setVisible(user, visible);
  }

  public Iterable<IField> getVisibleFields() {
    // Read by FieldPoolUtil from the user, not from the profile properties above.
    return FieldPoolUtil.getOneLinerVisibleFields(user);
  }

  // notifications

  public boolean isJabberNotificationsEnabled() {
    // Stored negated: an unset disableJabberNotifications reads false, so notifications are on by
    // default and storing true turns them off.
    return !(get("disableJabberNotifications", false));
  }

  /**
   * The same negation: email notifications are on unless disableEmailNotifications was stored as
   * true.
   */
  public boolean isEmailNotificationsEnabled() {
    return !(get("disableEmailNotifications", false));
  }

  /**
   * The auto-watch settings default to on as well; the stored "not..." flag must be true to turn
   * one off.
   */
  public boolean isAutoWatchOnComment() {
    return !(get("notAutoWatchOnComment", false));
  }

  public boolean isAutoWatchOnVote() {
    return !(get("notAutoWatchOnVote", false));
  }

  public boolean isAutoWatchOnUpdate() {
    return !(get("notAutoWatchOnUpdate", false));
  }
}
