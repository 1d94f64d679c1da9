/*
 * Renders a small action menu for one issue folder as a span that can hold an edit link and a pin
 * toggle, and handles clicks on both. The template parameters hold the shared state: issueFolder,
 * user, an optional folderAction callback and readOnlyView. renderTemplate uses canEditWatchFolder
 * and canHideFolder to decide which links to write, and writes the folder into each link's p0
 * attribute; the click handlers read parameter 0 back as the folder Entity. onEnter must run
 * before rendering so that readOnlyView is not null when it is unboxed. The pin handler changes
 * the stored pin state, then calls folderAction, then queues a refresh of the menu.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchFolderMenu_HtmlTemplateComponent extends TemplateComponent {
  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name argument the template name defaults to WatchFolderMenu, and there is no action
   * controller or parent component.
   */
  public WatchFolderMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFolderMenu", templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent() {
    super(null, null, "WatchFolderMenu");
  }

  /**
   * Binds handlers to the click events of the pin and showSettingsDialog widgets, whose names
   * match the ref paths written into the cn attributes in renderTemplate.
   */
  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("pin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The new value is the negation of isNotUnpinned. For example, a folder that reports true
        // (not unpinned) gets pinned set to false. The change is stored for the user template
        // parameter, which is not necessarily the current viewer.
        boolean pinned = !((IssueFolderImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "IssueFolder")).isNotUnpinned(((Entity) getTemplateParameters().get("user")), (Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        ((IssueFolderImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "IssueFolder")).setPinned(((Entity) getTemplateParameters().get("user")), pinned, (Entity) HtmlComponentUtil.getParameter(0, Entity.class));

        // The callback is optional. A second argument of false marks a pin toggle; the settings
        // click passes true instead.
        if (((_FunctionTypes._void_P2_E0) getTemplateParameters().get("folderAction")) != null) {
          (((_FunctionTypes._void_P2_E0) getTemplateParameters().get("folderAction"))).invoke(HtmlComponentUtil.getParameter(0, Entity.class), false);
        }

        // The refresh runs after the state change, so the re-rendered menu reads the new pin state
        // and shows the matching eye icon and title.
        Widget.addCommandResponseSafe(WatchFolderMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(WatchFolderMenu_HtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("showSettingsDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Opening settings is left entirely to folderAction, so without a callback this click does
        // nothing.
        if (((_FunctionTypes._void_P2_E0) getTemplateParameters().get("folderAction")) != null) {
          (((_FunctionTypes._void_P2_E0) getTemplateParameters().get("folderAction"))).invoke(HtmlComponentUtil.getParameter(0, Entity.class), true);
        }
      }
    }));
  }

  @Override
  protected void onEnter() {
    // renderTemplate casts readOnlyView to Boolean and unboxes it, so a null value would throw a
    // NullPointerException there.
    if (this.getTemplateParameters().get("readOnlyView") == null) {
      this.getTemplateParameters().put("readOnlyView", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id combines this component's labeled name with the folder, so menus for different
    // folders get different ids. The span's checkId call below uses the same pair.
    String id = ParameterUtil.getParameterString("id", new Object[]{
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderMenu"),
      ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))});
    // Records the span id as the element that a refresh of this component targets.
    this.setRefreshElementId(id);
    // If tryRenderHidden reports that it rendered the component, nothing more is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderMenu"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the folder converted to text by the typeConvertManager bean and HTML-escaped. The
    // handlers read parameter 0 back as an Entity.
    builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))));
    builderContext.append("\"");


    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderMenu"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))})));
    builderContext.append("\"");
    // The span is written in every case. When neither edit nor hide is allowed it only gets the
    // hidden class, so a guest, for example, receives an empty hidden span.
    builderContext.append(" class=\"vert-list-actions ");
    if (!(((WatchFolderMenu_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditWatchFolder()) && !(((WatchFolderMenu_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canHideFolder())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");


    builderContext.append(">");
    builderContext.appendNewLine();


    builderContext.increaseIndent();
    // In read-only view the span stays empty whatever the permissions, but its hidden class still
    // follows them.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView"))) {
      // Clicks on this link reach the showSettingsDialog handler, which calls folderAction with
      // true.
      if (((WatchFolderMenu_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditWatchFolder()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showSettingsDialog"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))));
        builderContext.append("\"");


        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showSettingsDialog"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))})));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((WatchFolderMenu_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getEditMessage()));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-action\"");


        builderContext.append(" href=\"");
        // The href does nothing by itself; the action runs only through the bound click handler.
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();


        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"small-edit-active-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // The pin link can appear without the edit link. For example, a menu for the current user's
      // own folder that is not explicit fails canEditWatchFolder but passes canHideFolder.
      if (((WatchFolderMenu_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canHideFolder()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pin"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))));
        builderContext.append("\"");


        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pin"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))})));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-action\"");


        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();


        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span title=\"");
        builderContext.append(HtmlStringUtil.html(((WatchFolderMenu_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPinMessage()));
        builderContext.append("\" class=\"");
        // The active eye icon marks a folder that is not unpinned for the user. getPinMessage
        // applies the same test and offers Unpin in that case.
        builderContext.append((((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "IssueFolder")).isNotUnpinned(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))) ? "eye-ico-active" : "eye-ico"));
        builderContext.append("\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * The checks run in order and stop at the first deciding one. A missing folder, a guest viewer
   * or a folder that is not explicit each return false. When the user parameter equals the current
   * user, access for any one of SHARE, UPDATE or DELETE on the folder is enough. For any other
   * user, the result depends only on whether that user's profile is accessible for UPDATE, and the
   * folder's own permissions are not checked.
   */
  public boolean canEditWatchFolder() {
    if (EntityOperations.equals(((Entity) this.getTemplateParameters().get("issueFolder")), null)) {
      return false;
    }
    if ((((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      return false;
    }
    if (!(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issueFolder")), "IssueFolder")).isExplicit(((Entity) this.getTemplateParameters().get("issueFolder"))))) {
      return false;
    }
    if (EntityOperations.equals(((Entity) this.getTemplateParameters().get("user")), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issueFolder")), "IssueFolder")).isAccessible(Operation.SHARE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), ((Entity) this.getTemplateParameters().get("issueFolder"))) || ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issueFolder")), "IssueFolder")).isAccessible(Operation.UPDATE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), ((Entity) this.getTemplateParameters().get("issueFolder"))) || ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issueFolder")), "IssueFolder")).isAccessible(Operation.DELETE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), ((Entity) this.getTemplateParameters().get("issueFolder")));
    }
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.UPDATE, ((Entity) this.getTemplateParameters().get("user")));
  }

  /**
   * Looser than canEditWatchFolder: it skips the explicit check and the folder permission checks.
   * A non-guest can therefore always pin or unpin in a menu for themselves, while a menu for
   * another user requires UPDATE access to that user's profile.
   */
  private boolean canHideFolder() {
    if (EntityOperations.equals(((Entity) this.getTemplateParameters().get("issueFolder")), null)) {
      return false;
    }
    if ((((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      return false;
    }
    if (EntityOperations.equals(((Entity) this.getTemplateParameters().get("user")), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      return true;
    }
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.UPDATE, ((Entity) this.getTemplateParameters().get("user")));
  }

  /**
   * Picks the localized tooltip from the current pin state: WatchFolderMenu.Unpin when the folder
   * is not unpinned for the user, otherwise WatchFolderMenu.Pin.
   */
  private String getPinMessage() {

    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issueFolder")), "IssueFolder")).isNotUnpinned(((Entity) this.getTemplateParameters().get("user")), ((Entity) this.getTemplateParameters().get("issueFolder"))) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WatchFolderMenu.Unpin") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WatchFolderMenu.Pin");

  }

  /**
   * Returns the same General.Edit text for every folder; it becomes the edit link's title.
   */
  private String getEditMessage() {

    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Edit");

  }
}
