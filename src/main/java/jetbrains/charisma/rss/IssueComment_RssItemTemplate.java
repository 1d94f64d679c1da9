/*
 * Writes one RSS item for the comment held in the comment field, which must be set through
 * set$Comment before rendering. doGenerateText pushes a placeholder template component so that the
 * nested HTML comment component has a parent. It then writes the title, link, HTML description and
 * publication date, and pops the placeholder at the end. The static accessors do nothing and
 * return null when given a null instance.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class IssueComment_RssItemTemplate extends TextBuilder {

  /**
   * Holds the comment to render; doGenerateText reads it without a null check.
   */
  private Entity comment;

  public void doGenerateText(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This component only serves as the parent of the child built below, since its renderTemplate
    // throws and so it must never be rendered itself. The matching pop at the end keeps the
    // context's component stack balanced.
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        throw new UnsupportedOperationException();
      }

    });
    builderContext.appendIndent();
    builderContext.append("<item>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    // The title comes from a localized pattern filled with the author's visible name with login,
    // the issue id and the issue summary, and is then escaped for XML.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.{author}_commented_{issue}_{issue_summary}", new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(comment, "author")), ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment)), PrimitiveAssociationSemantics.get(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "summary", String.class, null)})));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link>");
    builderContext.append(HtmlStringUtil.html(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getUrl(comment)));
    builderContext.append("</link>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<description>");
    // The description holds HTML, so it goes inside a CDATA section instead of being escaped.
    builderContext.append("<![CDATA[");
    builderContext.appendNewLine();
    TemplateComponent templateComponent;
    Map<String, Object> _templateParameters = TemplateComponent.newParamsMap();
    _templateParameters.put("comment", comment);
    if (builderContext.getCurrentTemplateComponent() != null) {
      String _templateName = "IssueSingleRssComment";
      // Reuses a child component of the same name left from an earlier render and gives it the new
      // parameters. A new component is created only if none exists.
      templateComponent = builderContext.getOldChildTemplateComponent(_templateName);
      if (templateComponent == null) {
        templateComponent = new IssueSingleRssComment_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), _templateName, _templateParameters);
      } else {
        templateComponent.setTemplateParameters(_templateParameters);
      }
    } else {
      // With no current component, the child is built without a parent.
      templateComponent = new IssueSingleRssComment_HtmlTemplateComponent(null, null, null, _templateParameters);
    }
    templateComponent.setRefName("IssueSingleRssComment");
    if (builderContext.getCurrentTemplateComponent() != null) {
      // Registers the child under its name so that a later render can find it through
      // getOldChildTemplateComponent.
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.append("]]>");
    builderContext.append("</description>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<pubDate>");
    // The created value is read as a Long, converted to UTC and printed in the RSS date format.
    // Any "UTC" zone text is then replaced by the numeric offset, so a printed "... 12:00:00 UTC"
    // ends as "... 12:00:00 +0000".
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(comment, "created", null), DateTimeZone.UTC), PredefinedFormats.rssDate(), null).replaceAll("UTC", "+0000")));
    builderContext.append("</pubDate>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</item>");
    builderContext.appendNewLine();
    builderContext.popCurrentTemplateComponent();
  }

  public static Entity get$Comment(IssueComment_RssItemTemplate instance) {
    // Returns null for a null instance instead of throwing.
    if (instance != null) {
      return instance.comment;
    }
    return null;
  }

  public static Entity set$Comment(IssueComment_RssItemTemplate instance, Entity value) {
    // Stores the value and returns it; with a null instance nothing is stored and null is
    // returned.
    if (instance != null) {
      instance.comment = value;
      return value;
    }
    return null;
  }

}
