/*
 * Renders the "Search" page root. On entry it looks up a saved query entity from the "id" template
 * parameter. When the layout is filled, that entity and the "q" parameter give the page title, and
 * the entity gives the folder id. When the page is reached through an action controller, its id, p
 * and q parameters are converted from the raw action parameters. Access needs the current user to
 * hold either READ_ISSUE or CREATE_ISSUE, and the body itself emits only an indent and a newline.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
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

public class Search_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read in fillLayoutParameters, so it holds whatever the last onEnter
   * resolved; layout filling before onEnter would pass the initial null on to SpecialFolders.
   */
  private Entity savedQuery;

  public Search_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Search_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Search_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Search_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Search_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Search", templateParameters);
  }

  public Search_RootHtmlTemplateComponent() {
    super(null, null, "Search");
  }

  @Override
  protected void onEnter() {
    // Resolves the entity of type "SavedQuery" by the "id" parameter; a non-String value under
    // "id" fails the cast with a ClassCastException.
    savedQuery = WatchFolderImpl.fromId("SavedQuery", (String) getTemplateParameters().get("id"));
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The query text comes from the builder context's current template component, not from this
    // component's own parameter map.
    MapSequence.fromMap(templateParameters).put("title", SpecialFolders.getPageTitle(savedQuery, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
    MapSequence.fromMap(templateParameters).put("folderId", SpecialFolders.getFqFolderId(savedQuery));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // The current user is fetched from the "currentUser" bean on each use. Because of the
    // short-circuit OR, CREATE_ISSUE is checked only when READ_ISSUE is not granted.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();



    builderContext.appendNewLine();

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;

    // A null controller means the component was built without an action, for example nested by a
    // factory, so the inherited parameter initialization is used instead.
    if (action != null) {
      Map<String, Object> rootMap = newParamsMap();

      MapSequence.fromMap(rootMap).put("id", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("id"), String.class.getName()));
      // "p" is converted to an Integer by the type converter, keyed by the class name, while "id"
      // and "q" stay Strings.
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));



      return rootMap;
    }

    return super.initTemplateParameters();
  }
}
