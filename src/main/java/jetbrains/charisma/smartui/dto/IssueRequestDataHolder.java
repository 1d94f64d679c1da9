/*
 * Caches, for one servlet request, the current user and the answers that pages ask about them
 * again and again. get() finds or creates the single holder stored as a request attribute, so
 * every call within one request sees the same instance and the same caches. The user is looked up
 * once and reused by the permission checks, profile lookups and field visibility tests. The
 * per-project permission answers, the duplicate clusters and the set of issues whose votes were
 * recounted are plain maps and sets that end with the request; none of them is synchronized.
 */
package jetbrains.charisma.smartui.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.Permission;

import org.joda.time.DateTimeZone;

import webr.framework.controller.BaseApplication;

/**
 * What the pages of one request read again and again about the current user and the issues they show: kept
 * in the request (an attribute of it) for the request's life. get() is null outside a request.
 */
public class IssueRequestDataHolder {
  /**
   * The class name is the attribute key, so a request holds at most one holder.
   */
  private static final String KEY = IssueRequestDataHolder.class.getName();
  /**
   * The prototype name that getPriority looks up.
   */
  private static final String PRIORITY = "Priority";

  /**
   * Loaded by getMe on first use and kept for the rest of the request; while the provider returns
   * null, it is asked again on each call.
   */
  private Entity me;
  private UserSearchRequest searchRequest;
  /**
   * Boxed so that null means not yet read from the search request; setHierarchyMode fills it
   * directly.
   */
  private Boolean hierarchyMode;
  private boolean verticalProperties = true;
  /**
   * Answers of hasPermission per project, one map per permission, so READ_COMMENT and
   * CREATE_COMMENT answers never share entries.
   */
  private final Map<Entity, Boolean> readCommentPermissions = new HashMap<Entity, Boolean>();
  private final Map<Entity, Boolean> createCommentPermissions = new HashMap<Entity, Boolean>();
  private final Map<Entity, List<Entity>> duplicateClusters = new HashMap<Entity, List<Entity>>();
  /**
   * Issues whose votes were recounted in this request, so callers can check areVotesRecountedFor
   * before recounting again.
   */
  private final Set<Entity> votesRecounted = new HashSet<Entity>();

  /**
   * Returns null when no request is being processed, so callers outside a request must check for
   * null. The first call in a request creates and stores the holder; later calls in the same
   * request get that holder back from the attribute.
   */
  public static IssueRequestDataHolder get() {
    if (!(BaseApplication.isInsideRequestProcessing())) {
      return null;
    }
    HttpServletRequest request = BaseApplication.getRequest();
    IssueRequestDataHolder holder = (IssueRequestDataHolder) request.getAttribute(KEY);
    if (holder == null) {
      holder = new IssueRequestDataHolder();
      request.setAttribute(KEY, holder);
    }
    return holder;
  }

  /**
   * The bean is looked up on each call rather than kept in a field.
   */
  private CurrentUserProvider currentUser() {
    return (CurrentUserProvider) ServiceLocator.getBean("currentUser");
  }

  private UserProfileService profiles() {
    return (UserProfileService) ServiceLocator.getBean("userProfileService");
  }

  public Entity getMe() {
    if (me == null) {
      me = currentUser().get();
    }
    return me;
  }

  /**
   * Unlike getMe, this is not cached: the provider is asked on every call.
   */
  public boolean getIsGuest() {
    return currentUser().isGuest();
  }

  public DateTimeZone getMyTimeZone() {
    return currentUser().getGeneralProfile().getTimeZone();
  }

  public boolean getMyExceptionCollapsed() {
    return !(profiles().getDisplayUserProfile(getMe()).isExceptionsExpanded());
  }

  public boolean isSidebarHidden() {
    return !(profiles().getIssuesListUserProfile(getMe()).isShowSidebar());
  }

  public boolean getHasAccessToCommands() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasAccessToCommands(getMe());
  }

  /**
   * Fetched from the user's profile once per request. The mode getters and visibility checks below
   * all read this one object, so a change made through setHierarchyMode is seen by them.
   */
  public UserSearchRequest getSearchRequest() {
    if (searchRequest == null) {
      searchRequest = profiles().getSearchRequest(getMe());
    }
    return searchRequest;
  }

  public boolean isSummaryMode() {
    return DetailLevelImpl.SUMMARY.get().equals(getSearchRequest().getDetailLevel());
  }

  public boolean isDescriptionMode() {
    return DetailLevelImpl.DESCRIPTION.get().equals(getSearchRequest().getDetailLevel());
  }

  public boolean isPropertiesMode() {
    return DetailLevelImpl.PROPERTIES.get().equals(getSearchRequest().getDetailLevel());
  }

  /**
   * The first call copies the flag from the search request; later calls return the copy.
   */
  public boolean isHierarchyMode() {
    if (hierarchyMode == null) {
      hierarchyMode = getSearchRequest().isShowHierarchy();
    }
    return hierarchyMode;
  }

  /**
   * Updates both the cached flag and the search request, so later isHierarchyMode calls and
   * readers of the search request agree.
   */
  public void setHierarchyMode(boolean hierarchyMode) {
    this.hierarchyMode = hierarchyMode;
    getSearchRequest().setShowHierarchy(hierarchyMode);
  }

  public void setVerticalProperties(boolean verticalProperties) {
    this.verticalProperties = verticalProperties;
  }

  public boolean isByVisible() {
    return ((IField) ServiceLocator.getBean("predefinedFieldBy")).isVisible(getMe());
  }

  public boolean areTagsVisible() {
    return ((IField) ServiceLocator.getBean("predefinedFieldTag")).isVisible(getMe());
  }

  public Entity getStar() {
    return ((StarService) ServiceLocator.getBean("starService")).findStar(getMe());
  }

  public boolean hasReadCommentPermission(Entity project) {
    return hasPermission(readCommentPermissions, Permission.READ_COMMENT, project);
  }

  public boolean hasCreateCommentPermission(Entity project) {
    return hasPermission(createCommentPermissions, Permission.CREATE_COMMENT, project);
  }

  /**
   * Looks the project up in the given cache; on a miss it asks the user's persistent class and
   * stores the answer, so each project is checked at most once per permission per request. A null
   * project is an allowed HashMap key, and its answer is cached too.
   */
  private boolean hasPermission(Map<Entity, Boolean> cache, Permission permission, Entity project) {
    Boolean result = cache.get(project);
    if (result == null) {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(permission, project, getMe());
      cache.put(project, result);
    }
    return result;
  }

  /**
   * The custom fields of the issue's project that the user may read and shows.
   */
  public List<Entity> getVisibleFields(Entity issue) {
    // Keeps the order of getAccessibleCustomFields and drops the fields whose prototype the search
    // request hides.
    List<Entity> result = new ArrayList<Entity>();
    for (Entity field : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)) {
      if (getSearchRequest().isVisible(AssociationSemantics.getToOne(field, "prototype"))) {
        result.add(field);
      }
    }
    return result;
  }

  /**
   * The project's custom field named Priority, or null.
   */
  public Entity getPriority(Entity project) {
    Entity prototype = CustomFieldPrototypeImpl.find(PRIORITY);
    // Queries the project's fields whose prototype link equals the Priority prototype. When no
    // Priority prototype exists, the result is null and no query runs.
    return prototype == null ? null : QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
  }

  public boolean isPriorityVisible(Entity field) {
    // Both tests must pass: the user may read the field, and the search request shows its
    // prototype. Because of the && operator, the visibility test is skipped when read access
    // fails.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(getMe(), field) && getSearchRequest().isVisible(AssociationSemantics.getToOne(field, "prototype"));
  }

  /**
   * The name pages know the field by: its name.
   */
  public String getProjectCustomFieldName(Entity field) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  /**
   * The template that edits the field, of the editor registered for it (bean "customFieldEditorManager").
   */
  public String getProjectCustomFieldEditor(Entity field) {
    return ((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).getEditorTemplateName(AssociationSemantics.getToOne(field, "prototype"), field);
  }

  /**
   * The dialog that adds a value to the bundle, for bundles that take new values; null for the others.
   */
  public String getBundleElementDialog(Entity bundle) {
    // A null bundle gets null without the bundle's class being asked.
    if (bundle == null || !(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isEditable(bundle))) {
      return null;
    }
    return ((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).getBundleElementDialog();
  }

  /**
   * Returns null for an issue that no cluster was set for in this request.
   */
  public List<Entity> getDuplicateClusterUnflushed(Entity issue) {
    return duplicateClusters.get(issue);
  }

  public void setDuplicateClusterUnflushed(Entity issue, List<Entity> cluster) {
    duplicateClusters.put(issue, cluster);
  }

  public boolean areVotesRecountedFor(Entity issue) {
    return votesRecounted.contains(issue);
  }

  public void votesRecountedFor(Entity issue) {
    votesRecounted.add(issue);
  }
}
