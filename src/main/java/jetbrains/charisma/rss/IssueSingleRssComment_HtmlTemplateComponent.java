/*
 * Renders one issue comment as an HTML fragment for an RSS feed, reading the comment entity from
 * the "comment" template parameter. The output is a comment-content div holding a head and a body:
 * the head has the author's name with login in bold, the creation time and a reply link to the
 * comment, and the body has the comment text run through the markup renderer. Each nested div
 * raises the indent after its opening tag and lowers it before its closing tag, so the three
 * increases and three decreases must stay paired or later output shifts. The constructors differ
 * only in which of action controller, parent and template name they pass on.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueSingleRssComment_HtmlTemplateComponent extends TemplateComponent {

 public IssueSingleRssComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null,parentTemplateComponent,templateName,templateParameters);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null,parentTemplateComponent,templateName);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController,null,templateName,templateParameters);
  }

  public IssueSingleRssComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController,parentTemplateComponent,templateName,templateParameters);
  }

  /**
   * Standalone forms use the fixed name "IssueSingleRssComment" and pass null for both the action
   * controller and the parent.
   */
  public IssueSingleRssComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null,null,"IssueSingleRssComment",templateParameters);
  }

  public IssueSingleRssComment_HtmlTemplateComponent() {
    super(null,null,"IssueSingleRssComment");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"comment-content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"comment-head\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<strong>");
    // The author is read through the comment's "author" link and wrapped as a UserImpl, and the
    // same author entity is passed back into getVisibleNameWithLogin; the resulting name with
    // login is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "author"))));
    builderContext.append("</strong>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The "created" property is a millisecond Long, converted to the time zone in the current
    // user's general profile, printed with the "optimalPrecise" formatter in the localizer's
    // locale, then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=");
    builderContext.append("\"");
    // The comment URL is escaped because it lands inside a double-quoted href attribute; the reply
    // label after it is written by the localizer straight into builderContext under the key
    // IssueSingleRssComment.reply.
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueSingleRssComment.reply", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // Ends the comment-head level so the body div opens at the same depth as the head.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"comment-body\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The body text is rendered by a builder set for absolute links and no JavaScript, using the
    // comment's usesMarkdown flag and its issue as context; the result is appended without
    // HtmlStringUtil.html, so its tags reach the output as markup.
    builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().absoluteLinks().noJs().markdown(((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "usesMarkdown", Boolean.class, null))).contextIssue(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue")).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getText(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Closes the comment-content level opened at the top; after this the indent matches what it
    // was on entry.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
