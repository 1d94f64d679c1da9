/*
 * Writes one RSS item element for the issue entity held in the issue field: a localized title
 * built from the issue id and summary, the issue's link, a description that embeds the
 * IssueRssDescription HTML template inside CDATA, and a pubDate. A placeholder template component
 * is pushed around the whole item so that the embedded template has a current parent, and it is
 * popped at the end.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class Issue_RssItemTemplate extends TextBuilder {

  /**
   * The issue to render; set it through set$Issue before doGenerateText, since every element reads
   * it.
   */
  private Entity issue;

  public void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The placeholder only carries rootMap as its parameters; its renderTemplate throws
    // UnsupportedOperationException, so it is not meant to render itself, and the matching pop is
    // the last statement of this method.
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext context) {
        throw new UnsupportedOperationException();
      }
    });
    builderContext.appendIndent();
    builderContext.append("<item>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.{issue_id}_{issue_summary}_in_rss", ((Object) ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)), ((Object) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)))));
    builderContext.append("</title>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<link>");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(true, issue)));
    builderContext.append("</link>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // CDATA lets the child template's HTML sit inside the XML description without escaping; the
    // closing marker is written after it with no indent.
    builderContext.append("<description><![CDATA[");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", issue);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // An earlier child registered under "IssueRssDescription" is reused with fresh parameters;
      // otherwise a new one is built under the current component, or with no parent or name when
      // there is no current component.
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssueRssDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueRssDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueRssDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssueRssDescription");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registers the child under its template name with the current component before it is
        // built.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();

    builderContext.append("]]></description>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<pubDate>");
    // The pubDate uses "updated" unless that value compares equal to null, in which case "created"
    // is used; an issue that was never updated, for example, gets its creation time. The chosen
    // value is converted to UTC, printed in the RSS date format with no locale, and any "UTC" text
    // in the result is replaced by the numeric offset "+0000".
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? ((Long) PrimitiveAssociationSemantics.get(issue, "created", null)) : ((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)), DateTimeZone.UTC), PredefinedFormats.rssDate(), null).replaceAll("UTC", "+0000")));
    builderContext.append("</pubDate>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</item>");
    builderContext.appendNewLine();
    builderContext.popCurrentTemplateComponent();
  }

  /**
   * Null-safe accessors: a null instance reads as null, and a set on it stores nothing and returns
   * null.
   */
  public static Entity get$Issue(Issue_RssItemTemplate instance) {
    return (instance != null ? instance.issue : null);
  }

  public static Entity set$Issue(Issue_RssItemTemplate instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }

}
