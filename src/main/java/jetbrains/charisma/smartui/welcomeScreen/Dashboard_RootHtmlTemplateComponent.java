/*
 * Builds the Dashboard root page, which renders almost nothing itself and sits inside a layout
 * that receives the page's localized title. When an action controller created it,
 * initTemplateParameters takes "folderName" and "tab" from the request's action parameters and
 * converts each one to a String. Without a controller, the superclass supplies the parameters.
 * onEnter then prepares per-request state, doHasAccess decides whether the page may be shown, and
 * renderTemplate emits only a marker comment.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.textBuilder.TBuilderContext;

public class Dashboard_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Set to false on every onEnter call.
   */
  private boolean showNewIssue;
  /**
   * Set to true on every onEnter call.
   */
  private boolean allowRegularUiUpdate;

  /**
   * Constructors that pass null as the action controller leave templateActionController unset, so
   * initTemplateParameters falls back to the superclass parameters.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Fixes the template name to "Dashboard", with neither a controller nor a parent.
   */
  public Dashboard_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Dashboard", templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent() {
    super(null, null, "Dashboard");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The builder context is the message's only argument, and the resulting text is stored under
    // "title" in the layout's parameter map.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Dashboard.Welcome_to_JetBrains_YouTrack", new Object[]{builderContext}));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted when the current user, resolved to its persistent User class instance,
    // holds READ_ISSUE or CREATE_ISSUE. Because of the short-circuit OR, CREATE_ISSUE is checked
    // only when READ_ISSUE is denied. The currentUser bean is looked up again for each use.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void onEnter() {
    allowRegularUiUpdate = true;
    // Passes the folderName parameter to IssueFolderUtil.getContextFolder; the returned value is
    // not stored here.
    IssueFolderUtil.getContextFolder(null, (String) getTemplateParameters().get("folderName"), null);
    showNewIssue = false;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The marker comment follows two indents and is followed by two line breaks.
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      // Each value is read as raw text from the action parameters and converted by the
      // typeConvertManager bean with String as the target type. The keys match the names the
      // controller's Action declares.
      MapSequence.fromMap(rootMap).put("folderName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderName"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("tab", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("tab"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

}
