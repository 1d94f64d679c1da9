/*
 * Builds the Issues root page, whose body is only a marker comment while the surrounding layout
 * receives the page title, folder id and query. Parameters come from the request through
 * initTemplateParameters when an action controller exists, and from the superclass otherwise.
 * onEnter derives the title from those parameters, so it has to run before fillLayoutParameters
 * copies the title and the raw "folderId" and "q" values into the layout's map. doHasAccess
 * applies the same READ_ISSUE or CREATE_ISSUE check as the Dashboard page.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.textBuilder.TBuilderContext;

public class Issues_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Null until onEnter assigns it; fillLayoutParameters passes on whatever value it holds at that
   * moment.
   */
  private String title;

  /**
   * Constructors that pass null as the controller make initTemplateParameters fall back to the
   * superclass.
   */
  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issues", templateParameters);
  }

  public Issues_RootHtmlTemplateComponent() {
    super(null, null, "Issues");
  }

  @Override
  protected void onEnter() {
    // The folder is looked up by the "folderId" parameter and combined with the "q" search text to
    // produce the page title.
    title = SpecialFolders.getPageTitle(IssueFolderUtil.findById((String) getTemplateParameters().get("folderId")), (String) getTemplateParameters().get("q"));
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
    // The layout receives the search text under "query", not "q"; both values are read through the
    // builder context's current component.
    MapSequence.fromMap(templateParameters).put("folderId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
    MapSequence.fromMap(templateParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // True when the current user, as its persistent User instance, holds READ_ISSUE, or else
    // CREATE_ISSUE; the second check runs only when the first fails.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Emits an indented empty line after the marker.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      // Each action parameter arrives as text and is converted by the typeConvertManager bean to
      // the named type: String for folderId and q, Integer for p, Boolean for f, and Entity for
      // issueFolder.
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("f", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("f"), Boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("issueFolder", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueFolder"), Entity.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

}
