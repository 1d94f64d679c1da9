/*
 * Renders every RefactoringDescriptor as an item of an HTML list showing its uid. Users holding
 * ADMIN_UPDATE_APP also get a "Re-apply" link per item, which names the "reapply" widget and
 * carries the descriptor as parameter p0. The enclosing page component handles that click and
 * re-renders this list through the refresh element id set at the start of renderTemplate. The
 * constructors only forward to TemplateComponent; the forms without a template name use
 * "RefactoringsList".
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RefactoringsList_HtmlTemplateComponent extends TemplateComponent {

  public RefactoringsList_HtmlTemplateComponent (TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RefactoringsList_HtmlTemplateComponent (TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RefactoringsList_HtmlTemplateComponent (TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RefactoringsList_HtmlTemplateComponent (TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parameter-only and no-argument forms pass null for both the action controller and the
   * parent, which makes a top-level component.
   */
  public RefactoringsList_HtmlTemplateComponent (Map<String, Object> templateParameters) {
    super(null, null, "RefactoringsList", templateParameters);
  }

  public RefactoringsList_HtmlTemplateComponent () {
    super(null, null, "RefactoringsList");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("refactoringsUl");
    // Registering the refresh element lets HtmlTemplate.refresh, called from the page's click
    // handler, re-render this list in place.
    setRefreshElementId(id);
    // When the component is rendered hidden, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("refactoringsUl")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Each increaseIndent is paired with a decreaseIndent: this one with the call after the loop,
    // and the one inside the loop with the call before "</li>". Keep the pairs balanced when
    // editing.
    builderContext.increaseIndent();
    
    {
      // Descriptors are queried again on every render, so a removed descriptor disappears at the
      // next refresh. With none stored, the output is an empty list.
      for (Entity refDesc : QueryOperations.queryGetAll("RefactoringDescriptor")) {
        
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        // The uid is HTML-escaped, with null passed as the default value.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(refDesc, "uid", String.class, null)));
        builderContext.appendNewLine();

        // The permission is evaluated for each descriptor. The current user is fetched once to
        // cast to UserImpl and again as the argument.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(
            ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User"
        )).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          
          builderContext.append(" cn=\"");
          // cn names the "reapply" widget's path, which determines the click event the page
          // listens for. p0 holds the descriptor converted to text, which the handler reads back
          // as parameter 0.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reapply"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(refDesc)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing refDesc to checkId gives each descriptor's link its own id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reapply"), refDesc)));
          builderContext.append("\"");
          // javascript:void(0) stops the browser from navigating; the action is identified by the
          // cn and p0 attributes instead.
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RefactoringsList.Re-apply", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();

        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();

      }
    }
    

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

}
