/*
 * An admin page that shows a heading and embeds a RefactoringsList child. It handles that child's
 * "reapply" click by deleting the chosen RefactoringDescriptor and refreshing the list. Viewing
 * requires ADMIN_READ_APP, and deleting requires ADMIN_UPDATE_APP, which is checked again on the
 * server even though only such users see the link. renderTemplate and doBuildComponentTree both
 * find or create the child and register it under "RefactoringsList". The event handler and the
 * refresh look the child up by that same name.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.textBuilder.TBuilderContext;

public class SecretRefactoringPage_RootHtmlTemplateComponent extends TemplateComponent {

  public SecretRefactoringPage_RootHtmlTemplateComponent (TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent (TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent (TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent (TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent (Map<String, Object> templateParameters) {
    super(null, null, "SecretRefactoringPage", templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent () {
    super(null, null, "SecretRefactoringPage");
  }

  protected void initEventHandlers() {
    // The event name comes from the child's "reapply" widget. It matches only while the list
    // component still writes its link with getRefPath("reapply").
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "RefactoringsList").getWidget("reapply").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        
          // Parameter 0 is the p0 value converted back to an Entity.
          Entity refDesc = (Entity) HtmlComponentUtil.getParameter(0, Entity.class);
          // A value that resolves to nothing or to another entity type is ignored, so only
          // descriptors can be deleted here.
          if (refDesc == null || !"RefactoringDescriptor".equals(refDesc.getType())) {
            return;
          }
          // Repeats the ADMIN_UPDATE_APP check that decides whether the link is rendered, so a
          // click from a user without it does nothing.
          if (!((UserImpl) DnqUtils.getPersistentClassInstance(
              ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User"
          )).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
            return;
          }
          EntityOperations.remove(refDesc);
          // The session is flushed before the refresh below, so the deletion is written before the
          // list queries descriptors again.
          DnqUtils.getCurrentTransientSession().flush();
          // Looks up the child registered as "RefactoringsList" and queues a refresh response that
          // re-renders only that list. If the child was not registered under that name during
          // rendering, no child is found.
          Widget.addCommandResponseSafe((RefactoringsList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SecretRefactoringPage_RootHtmlTemplateComponent.this).get("RefactoringsList"), HtmlTemplate.refresh((RefactoringsList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SecretRefactoringPage_RootHtmlTemplateComponent.this).get("RefactoringsList")));
        
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The layout receives the localized page title under the key "title".
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SecretRefactoringPage.Manage_refactorings", builderContext));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    
          // Viewing needs only ADMIN_READ_APP, which is a weaker requirement than the
          // ADMIN_UPDATE_APP needed for the delete action.
          return ((UserImpl) DnqUtils.getPersistentClassInstance(
              ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")
              ).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<h1>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SecretRefactoringPage.List_of_applied_refactorings", builderContext);
    builderContext.append("</h1>");
    builderContext.appendNewLine();

    String childTemplateName;
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // When a component is active, an old child is reused with fresh empty parameters, and a new
    // one is created only when none exists. Without a current component, a detached child is
    // built.
    if (currentTemplateComponent != null) {
      childTemplateName = "RefactoringsList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name "RefactoringsList" is set in both branches, so the widget path used for the
    // click event is stable.
    childTemplateComponent.setRefName("RefactoringsList");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration under the template name is what
      // getChildrenTemplateComponents(...).get("RefactoringsList") in the handler depends on.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup. The reuse-or-create logic
   * must stay in step with renderTemplate so that events and refreshes resolve the same child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    String childTemplateName;
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = "RefactoringsList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    // When an action controller is present, the root map starts empty instead of coming from the
    // superclass.
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      
        
      return rootMap;
    }
    return super.initTemplateParameters();
  }

}
