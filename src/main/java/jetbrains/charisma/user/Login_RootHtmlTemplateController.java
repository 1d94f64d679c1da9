/*
 * Builds the login page for a request, placing the Login template inside the Error layout. The
 * factory creates a transactional action with no id parameter. When the page is built, the layout
 * is made first, the template is nested inside it, and the template fills the shared parameter map
 * while it is pushed as the current component. The action accepts the username, gateway and
 * returnTo parameters and is open to anonymous users.
 */
package jetbrains.charisma.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang3.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Login_RootHtmlTemplateController extends RootTemplateController {
  public Login_RootHtmlTemplateController() {
    super("Login");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // Any id passed in is ignored, so every login action is created with a null id parameter.
    IdParameter idParameter = null;
    return new Login_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Login", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"username", "gateway", "returnTo"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Login";
      // Upper-cases the first letter of the template name; "Login" is already capitalized, so it
      // stays "Login".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map is shared by the layout and the template, so values the template fills in below
      // can be read by the layout.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      // The template is nested in the layout and gets a back reference to it, so the two are
      // linked in both directions.
      TemplateComponent templateComponent = new Login_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push and pop must wrap fillTemplateParameters so the builder context treats this
      // template as current while it fills the map.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The caller gets the layout, not the template, because the layout is the outer component
      // that renders the nested template.
      return layoutComponent;
    }

    /**
     * Without this, the login page would need a signed-in user.
     */
    public boolean allowAnonymous() {
      return true;
    }
  }
}
