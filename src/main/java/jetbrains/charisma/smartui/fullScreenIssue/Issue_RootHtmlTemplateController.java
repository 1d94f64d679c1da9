/*
 * Builds the page of one issue: createAction makes an action that carries the issue id under the
 * name "issueId", and the action's createTemplateComponent wraps an
 * Issue_RootHtmlTemplateComponent in the SmartUI layout. The layout and the page component share
 * one parameter map, which the page component fills. When the page component refuses access, null
 * is returned instead of the layout.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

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

import org.apache.commons.lang3.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The page of one issue, /issue/<issue id> (the links of IssueImpl.getUrl).
 */
public class Issue_RootHtmlTemplateController extends RootTemplateController {
  public Issue_RootHtmlTemplateController() {
    super("Issue");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    Action action = new Action(windowId, this, new IdParameter("issueId", idParameterValue), true);
    // The action is marked read-only on top of being transactional.
    action.setReadonly(true);
    return action;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Issue", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issueId"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issue";
      // Upper-cases the first letter, e.g. "issue" becomes "Issue"; the name here already starts
      // with a capital, so it stays "Issue".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout gets the same map that fillTemplateParameters fills further down, so the layout
      // sees the page's parameters.
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Issue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component is made current before its parameters are filled and its access is
      // checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the page component, is returned as the root, with the page nested inside
      // it.
      return layoutComponent;
    }
  }
}
