/*
 * Renders an issue's visibility as HTML into the builder context. It writes the permitted groups
 * and users first. Then it writes the reporter's name when the reporter can read the issue, and
 * last a caret icon when the arrow is not hidden and the issue passes the security service's
 * UPDATE check. The full flag switches between one div per title and a single compact line, and
 * hideArrow suppresses the caret. onEnter fills both flags with false when absent, since
 * renderTemplate unboxes them directly. Every value taken from the issue or the reporter goes
 * through HtmlStringUtil.html.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityGroupName_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent, passing null for whichever of the action
   * controller and parent it does not take.
   */
  public VisibilityGroupName_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityGroupName_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name, the name "VisibilityGroupName" is used, with no controller or parent.
   */
  public VisibilityGroupName_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityGroupName", templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent() {
    super(null, null, "VisibilityGroupName");
  }

  /**
   * Only absent or null flags are replaced, so a caller's explicit true survives; full and
   * hideArrow are cast to Boolean and unboxed during rendering.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("hideArrow") == null) {
      this.getTemplateParameters().put("hideArrow", Boolean.valueOf(false));
    }
    if (this.getTemplateParameters().get("full") == null) {
      this.getTemplateParameters().put("full", Boolean.valueOf(false));
    }
  }

  /**
   * Reads the issue from the template parameters at each use and writes three sections, each
   * followed by an indented empty line.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("full")) {
        // Titles come from the issue's permittedGroup and permittedUser links, and each title
        // becomes its own indented div.
        for (Iterator iterator = VisibilityGroupsProvider.getVisibilityPresentationTitles(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedUser")).iterator(); iterator.hasNext(); ) {
          String title = (String) iterator.next();

          builderContext.appendIndent();
          builderContext.append("<div>");
          builderContext.append(HtmlStringUtil.html(title));
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      } else {
        // Compact mode writes one escaped summary string with no wrapping element, which the ",
        // reporter" text below continues.
        builderContext.append(HtmlStringUtil.html(VisibilityGroupsProvider.getVisibilityPresentation(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedUser"))));
      }
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    // The third argument is the issue's reporter, so this check is about the reporter's own READ
    // access to the issue.
    if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), Operation.READ, (Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))) {
      {
        builderContext.appendIndent();
        {
          if ((Boolean) ((VisibilityGroupName_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("full")) {
            builderContext.append("<div>");
            // Full mode puts the reporter's visible name in its own div, matching the title divs
            // above.
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter")), "User")).getVisibleName((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))));
            builderContext.append("</div>");
          } else {
            // Compact mode appends the name after a comma separator, continuing the summary text.
            builderContext.append(", ");
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter")), "User")).getVisibleName((Entity) AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))));
          }
        }
        builderContext.appendNewLine();
      }
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    // When hideArrow is true the caret is skipped entirely, without consulting the security
    // service.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideArrow"))) {
      {
        // Unlike the READ check above, this uses the two-argument form, with no user given, and
        // requires UPDATE.
        if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible((Entity) ((VisibilityGroupName_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), Operation.UPDATE)) {
          {
            builderContext.appendIndent();
            // The caret is an empty span whose look comes only from its CSS classes.
            builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");
            builderContext.appendNewLine();
          }
        }
      }
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
