/*
 * Renders the page footer: an optional placeholder div, a response-time span, a guest marker, and
 * a JavaScript block that builds the footer through charisma.RingCommonController.initFooter.
 * onEnter has to run before renderTemplate, because rendering unboxes "noFooterPlaceholde"
 * directly and needs it to hold a value. Localized labels, the product name, version, build and
 * release date are fetched from beans during rendering. Values placed inside JavaScript string
 * literals pass through JsStringUtil.stringLiteral.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.ReleaseDateManager;
import jetbrains.charisma.misc.DocumentationLink;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FooterContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared by all instances; in this class only getIssueId writes to it.
   */
  protected static Log log = LogFactory.getLog(FooterContent_HtmlTemplateComponent.class);

  /**
   * Constructors without a parent or controller pass null for them; the no-argument and map-only
   * forms fix the name "FooterContent".
   */
  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FooterContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FooterContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FooterContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FooterContent", templateParameters);
  }

  public FooterContent_HtmlTemplateComponent() {
    super(null, null, "FooterContent");
  }

  protected void onEnter() {
    // Each missing flag defaults to false, while a value already set by the caller is kept as it
    // is.
    if (getTemplateParameters().get("showExtras") == null) {
      getTemplateParameters().put("showExtras", false);
    }
    if (getTemplateParameters().get("noFooterPlaceholde") == null) {
      getTemplateParameters().put("noFooterPlaceholde", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The flag is read from the builder context's current component; when it is false, a
    // footer-placeholder div is emitted first.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noFooterPlaceholde")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"footer-placeholder\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The inner span carries the id __RESPONSE_TIME_CONTENT__ and is emitted empty.
    builderContext.append("<span class=\"ring-footer-spent\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span id=\"__RESPONSE_TIME_CONTENT__\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"guest-marker\" isguest=\"");
    // isguest is true when there is no current user or when the current user is a guest. isGuest
    // is consulted only when a user exists, because of the short-circuit OR.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null) || ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.appendNewLine();
    // Everything appended until endContentBlock belongs to the content block named
    // __JAVASCRIPT_CONTENT__.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // initFooter's first argument is an object with className plus left, center and right arrays.
    // The left array holds a product link labelled with the application name and version, followed
    // by a build label.
    builderContext.append("charisma.RingCommonController.initFooter({\"className\": \"yt-mps-footer\", \"left\": [['Examplesoft ', \"Bug & Issue Tracker \", {label: \"");
    builderContext.append(JsStringUtil.stringLiteral(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " " + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()));
    builderContext.append("\", target: \"_blank\", url: \"http://www.examplesoft.example/youtrack\"}], \"");
    // The build label joins the localized build text, the build number and the release date with
    // spaces. For example, build 1234 with both release-date lookups failing ends in "1234
    // UNKNOWN". The cast requires the current component to be a
    // FooterContent_HtmlTemplateComponent.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.BuildNumber", new Object[0]) + " " + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild() + " " + ((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFormattedReleaseDate()));
    builderContext.append("\"], \"center\": [{label: \"Copyright © 2009–2019 Examplesoft s.r.o.\"}, [{label: \"");
    // The center array holds support, help and feedback links separated by middle dots. The
    // support target comes from ConfigurationUtil and the help target from DocumentationLink.ROOT.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Support", new Object[0])));
    builderContext.append("\", target: \"_blank\", url: \"");
    builderContext.append(JsStringUtil.stringLiteral(ConfigurationUtil.getSupportUrl()));
    builderContext.append("\"}, ' · ', {label: \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Help", new Object[0])));
    builderContext.append("\", target: \"_blank\", url: \"");
    builderContext.append(JsStringUtil.stringLiteral(DocumentationLink.ROOT.getUrl()));
    builderContext.append("\"}, ' · ', {label: \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Feedback", new Object[0])));
    builderContext.append("\", target: \"_blank\", url: \"https://www.examplesoft.example/feedback/feedback.jsp?product=YouTrack\"}]], \"right\": [\"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Created_in_{time}", new Object[0])));
    // The right array pairs the localized created-in text with the result of an immediately
    // invoked function that returns an empty array.
    builderContext.append("\", (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var feed = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return feed;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("})()]}, ");
    // Rendered as initFooter's second argument; with the implementation here it is always "false".
    builderContext.append(Boolean.toString(((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isShowPropertiesOnTheLeft()));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Ends the output with an indented empty line.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * This and the similar title helpers each return the localized message for one fixed key, with
   * no arguments.
   */
  private String getFooterPoweredByTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Powered_by_{MPS}", new Object[0]);
  }

  private String getIssuesFeedTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Issues", new Object[0]);
  }

  private String getCommentsFeedTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Comments", new Object[0]);
  }

  /**
   * Tries the formatted release date first, then the plain presentation, and returns "UNKNOWN"
   * when both throw. Any Throwable, not only exceptions, triggers the fallback.
   */
  private String getFormattedReleaseDate() {
    try {
      return ((ReleaseDateManager) ServiceLocator.getBean("applicationReleaseDateManager")).getFormattedReleaseDate();
    } catch (Throwable e) {
      try {
        return ((ReleaseDateManager) ServiceLocator.getBean("applicationReleaseDateManager")).getReleaseDatePresentation();
      } catch (Throwable e2) {
        return "UNKNOWN";
      }
    }
  }

  private String getIssueCommentsFeedTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Issue_Comments", new Object[0]);
  }

  /**
   * Public, so a subclass can override it to change the value rendered into initFooter.
   */
  public boolean isShowPropertiesOnTheLeft() {
    return false;
  }

  /**
   * Reads the id through the issue's persistent Issue class instance. On any Throwable it logs at
   * error level, when that level is enabled, and returns an empty string.
   */
  public String getIssueId(Entity issue) {
    try {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Model metadata is not initialized", e);
      }
      return "";
    }
  }

}
