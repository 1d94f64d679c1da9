/*
 * Builds the page component for the "IssueImageAttachments" root template. The controller creates
 * a transactional action, and that action nests the page component inside a "Light" layout. It
 * then fills the shared parameter map and checks access. On denial it saves the requested URL and
 * returns null; otherwise it returns the layout, which renders the page inside it.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartui.light.Light_LayoutComponent;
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

public class IssueImageAttachments_RootHtmlTemplateController extends RootTemplateController {
  public IssueImageAttachments_RootHtmlTemplateController() {
    super("IssueImageAttachments");
  }

  public ActionController createAction(final String idParameterValue, final String windowId) {
    IdParameter idParameter = null;
    // The incoming id value is not read; every action is created with a null id parameter and as
    // transactional.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter, final boolean transactional) {
      super("IssueImageAttachments", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // The action accepts a single request parameter, named "issue".
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueImageAttachments";
      // Upper-cases only the first character, so "IssueImageAttachments" stays unchanged because
      // it already starts with a capital.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Light_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Light");
      TemplateComponent templateComponent = new IssueImageAttachments_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      ((LayoutComponent) layoutComponent).setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before its parameters are filled and access is checked, so both
      // run with it as the current component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      } else {
        // The pop happens only on the granted branch.
        builderContext.popCurrentTemplateComponent();
        return layoutComponent;
      }
    }
  }
}
