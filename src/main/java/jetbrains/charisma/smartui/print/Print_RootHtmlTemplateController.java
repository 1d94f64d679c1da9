/*
 * Serves the "Print" page. createAction turns the id value into a folderId parameter of a
 * transactional Action that also reads q. The Action builds a Print layout wrapping a
 * Print_RootHtmlTemplateComponent, fills its parameters and checks access. It returns the layout,
 * or null after remembering the requested URL when access is denied.
 */
package jetbrains.charisma.smartui.print;

import java.util.HashMap;
import java.util.Map;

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

public class Print_RootHtmlTemplateController extends RootTemplateController {

  public Print_RootHtmlTemplateController() {
    super("Print");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id part of the request URL becomes folderId.
    IdParameter idParameter = new IdParameter("folderId", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Print", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These names must match the keys that initTemplateParameters reads from the action
      // parameters.
      return new String[]{"folderId", "q"};
    }


    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Print";
      // Upper-cases the first character; "Print" stays "Print".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      final Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Print");

      // The layout is the parent, and null parameters leave them to fillTemplateParameters below.
      final TemplateComponent templateComponent = new Print_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Pushed before filling and the access check, which resolve the current component through
      // the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // On denial the full URL, including its query string, is saved, and null is returned instead
      // of a layout.
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());

        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean isStreamedOutput() {
      // Output is streamed, which the per-issue flush in renderTemplate relies on.
      return true;
    }
  }
}
