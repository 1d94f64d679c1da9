/*
 * Routes a Dashboard request to its page. createAction turns the request's id value into a
 * "folderName" parameter and creates a transactional Action, and that Action's
 * createTemplateComponent builds the page tree. The tree is a DashboardLayout layout wrapping a
 * Dashboard root component, and both share one parameter map. The root component is pushed as
 * current while its parameters are filled and its access is checked.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class Dashboard_RootHtmlTemplateController extends RootTemplateController {

  public Dashboard_RootHtmlTemplateController() {
    super("Dashboard");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value becomes the "folderName" parameter that the root component later reads from the
    // action parameters.
    IdParameter idParameter = new IdParameter("folderName", idParameterValue);
    return new Dashboard_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Dashboard", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These names match the keys that Dashboard_RootHtmlTemplateComponent reads in
      // initTemplateParameters.
      return new String[]{"folderName", "tab"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Dashboard";
      // capitalize the first letter of the template name
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This one map is both the layout's parameters and the target of fillTemplateParameters, so
      // entries filled for the nested component end up in the layout's parameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new DashboardLayout_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("DashboardLayout");
      // Passing this Action as the controller makes the component build its parameters from the
      // request.
      TemplateComponent templateComponent = new Dashboard_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // On denial, the request URL plus "?" and the query string is saved through the
      // securityNavigator bean, and null is returned instead of a component. The pop below runs
      // only when access is granted.
      if (!templateComponent.hasAccess(builderContext)) {
        //noinspection ConstantConditions
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }

}
