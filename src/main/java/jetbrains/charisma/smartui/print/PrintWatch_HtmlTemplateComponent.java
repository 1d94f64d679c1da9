/*
 * Renders a star indicator for an issue on the print page, shown only when the current-user
 * service does not report a guest. The icon span always carries the star icon classes and adds
 * disabled when isStarred returns false for the issue. When an issueLevel parameter is given, the
 * span is shifted right in proportion to that level.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintWatch_HtmlTemplateComponent extends TemplateComponent {

  public PrintWatch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintWatch", templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent() {
    super(null, null, "PrintWatch");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The current user is fetched from the service locator bean named currentUser on each render;
    // guests get no markup at all.
    if (!(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isGuest())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ico star_print\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The starred and unstarred branches differ only in the disabled class on the icon span.
      if ((((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).isStarred(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"font-icon icon-star-2\"");
        // Without issueLevel no style attribute is written; with it the margin is the level times
        // eight pixels, so level 2 gives margin-left:16px and level 0 gives margin-left:0px.
        if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")) != null) {
          builderContext.append(" style=\"");
          // The style value goes through HtmlStringUtil.html before being written into the
          // attribute.
          builderContext.append(HtmlStringUtil.html("margin-left:" + ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")) * 8 + "px"));
          builderContext.append("\"");
        }
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      else {
        builderContext.appendIndent();
        builderContext.append("<span class=\"font-icon icon-star-2 disabled\"");
        if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")) != null) {
          builderContext.append(" style=\"");
          builderContext.append(HtmlStringUtil.html("margin-left:" + ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")) * 8 + "px"));
          builderContext.append("\"");
        }
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      // Indent is restored before the closing div to balance the increase made after the opening
      // tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
