/*
 * Builds the root template for the "SecretRefactoringPage" page inside a SmartUI layout.
 * createAction hands out an Action for the given window. That Action's createTemplateComponent
 * nests the page component in the layout, with one parameter map shared between them, and returns
 * the layout. If the page denies access, it saves the requested URL with the security navigator
 * and returns null.
 */
package jetbrains.charisma.refactoring;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class SecretRefactoringPage_RootHtmlTemplateController extends RootTemplateController {

    public SecretRefactoringPage_RootHtmlTemplateController() {
      super("SecretRefactoringPage");
    }

    public ActionController createAction(String idParameterValue, String windowId) {
        // The incoming id value is not used, so every action is created with a null IdParameter.
        IdParameter idParameter = null;
    
        // The final true marks the action as transactional.
        return new SecretRefactoringPage_RootHtmlTemplateController.Action(
          windowId,
          this,
          idParameter,
          true
        );
    }

    private static class Action extends TemplateActionController {

        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
          super("SecretRefactoringPage", windowId, actionFactory, transactional);
          setIdParameter(idParameter);
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
          String rootTemplateName = "SecretRefactoringPage";
          
              // Upper-cases only the first character; "SecretRefactoringPage" already starts with
              // "S", so the name stays the same.
              rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
        
          builderContext.setCurrentTemplateName(rootTemplateName);

          Map<String, Object> templateParameters;
          LayoutComponent layoutComponent;
          // The layout and the page component receive this same map, so the parameters filled at
          // the fillTemplateParameters call are visible to the layout.
          templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
          layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
          layoutComponent.setRefName(layoutComponent.getTemplateName());
          builderContext.setCurrentLayoutName("SmartUI");
          TemplateComponent rootTemplateComponent;
          rootTemplateComponent = new SecretRefactoringPage_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
          // The layout renders the page through this nested link, so it is set before parameters
          // are filled.
          layoutComponent.setNestedTemplateComponent(rootTemplateComponent);
          rootTemplateComponent.setRefName(rootTemplateName);
          // The page stays current in the builder context while its parameters and access are
          // evaluated, and is popped only on the success path.
          builderContext.pushCurrentTemplateComponent(rootTemplateComponent);
          rootTemplateComponent.fillTemplateParameters(templateParameters, builderContext);
          // On denial, the request URL with "?" and the query string is saved, and null is
          // returned so nothing is rendered.
          if (!(rootTemplateComponent.hasAccess(builderContext))) {
            ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
            return null;
          }
          builderContext.popCurrentTemplateComponent();
          // The layout is returned rather than the page, since the layout wraps and renders it.
          return layoutComponent;
        }

    }
}
