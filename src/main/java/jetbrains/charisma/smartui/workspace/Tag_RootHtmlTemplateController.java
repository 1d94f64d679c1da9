/*
 * Serves the Tag page through a transactional Action whose request id is kept as "id" and which
 * accepts id, p and q. createTemplateComponent nests a Tag_RootHtmlTemplateComponent inside a
 * SmartUI layout, and the two share one parameter map. The component is pushed on the builder
 * context, fills the map and is checked for access. Denial saves the requested URL through the
 * security navigator and returns null; success pops the component and returns the layout.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class Tag_RootHtmlTemplateController extends RootTemplateController {
  public Tag_RootHtmlTemplateController() {
    super("Tag");
  }

  public ActionController createAction(String idParameter, String windowId) {
    // The id is registered as "id", the key Tag_RootHtmlTemplateComponent converts and passes to
    // its tag lookup in onEnter.
    final IdParameter folderId = new IdParameter("id", idParameter);
    return new Action(windowId, this, folderId, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter folderId, boolean transactional) {
      super("Tag", windowId, actionFactory, transactional);
      setIdParameter(folderId);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These three names match the keys that Tag_RootHtmlTemplateComponent.initTemplateParameters
      // reads from the action parameters.
      return new String[]{"id", "p", "q"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Tag";

      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // Passed to the layout and later filled by the template component, so both read one map.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      // Built with this action, so its initTemplateParameters takes the action branch and converts
      // id, p and q.
      TemplateComponent templateComponent = new Tag_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Pushing first makes getCurrentTemplateComponent, which the Tag component's
      // fillLayoutParameters uses to read q, return this component.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // Access is decided by the Tag component's READ_ISSUE or CREATE_ISSUE check.
      if (!templateComponent.hasAccess(builderContext)) {
        // remember the full requested URL, with the query only when there is one
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        // "?" and the query are added only when the request carries a query string.
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).
          saveRequestedUrl(requestedUrl.toString());
        // No component is produced once the URL has been saved.
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      // The layout is returned with the Tag component nested inside it.
      return layoutComponent;
    }
  }
}
