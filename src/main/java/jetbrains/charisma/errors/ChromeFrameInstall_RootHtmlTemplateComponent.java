/*
 * Builds the outdated-browser error page as a template component: initTemplateParameters takes the
 * optional returnTo action parameter, fillLayoutParameters gives the surrounding layout a
 * localized title and the errorPage root class, and renderTemplate writes the body. The body holds
 * a localized heading, an optional line naming the requested page, a paragraph of browser links
 * and an empty placeholder div. A separate JavaScript content block loads an installer script with
 * jQuery and, when its install callback fires, sends the browser to returnTo or back in history.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The page body is fixed markup; the only per-request input is the returnTo template parameter,
 * which is read on each use from the current template component's parameters.
 */
public class ChromeFrameInstall_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructors pass a null action controller, so initTemplateParameters falls
   * back to the superclass for them.
   */
  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  /**
   * Top-level constructors pass a null parent; with a non-null controller, initTemplateParameters
   * builds returnTo from the action parameters.
   */
  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @SuppressWarnings("unchecked")
  public ChromeFrameInstall_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Uses the fixed template name ChromeFrameInstall, the same one the no-argument constructor
    // uses.
    super(null, null, "ChromeFrameInstall", templateParameters);
  }

  public ChromeFrameInstall_RootHtmlTemplateComponent() {
    super(null, null, "ChromeFrameInstall");
  }

  /**
   * The title message gets the builder context and the HTML-escaped application name as its
   * arguments, so the name cannot inject markup into the title.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsg("ChromeFrameInstall.{YouTrack}_|_Outdated_browser", new Object[]{
      builderContext, 
      HtmlStringUtil.html(((CentralManager)(ServiceLocator.<CentralManager>getBean("centralManager"))).getApplicationName())
    }));
    // rootClass errorPage lets the layout style this page the same way as the other error pages.
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("ChromeFrameInstall.Unsupported_Browser", builderContext, new Object[0]);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"errorPage__text\">");
    // The request line and its trailing line break appear only when returnTo is set; the address
    // is HTML-escaped before it goes into the message.
    if (((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"))) != null) {
      ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("ChromeFrameInstall.You_have_requested_{page_address}", builderContext, new Object[]{
        HtmlStringUtil.html(((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"))))
      });
      builderContext.append("<br/>");
    }
    ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("ChromeFrameInstall.You_are_using_an_outdated_version_of_Internet_Explorer_that_has_security_issues_and_does_not_support_global_web_standards_We_will_try_to_install_ChromeFrame_for_your_browser_in_a_few_seconds", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"errorPage__text\">");
    ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("ChromeFrameInstall.Anyway_we_recommend_that_you_{upgrade}_your_version_of_Internet_Explorer_or_choose_any_of_the_following_up-to-date_browsers_{Firefox}_{Chrome}", builderContext, new Object[]{
      new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext builderContext) {
      // Each closure renders the link for one placeholder of the message, in the order upgrade,
      // Firefox, Chrome, so that order must match the placeholders in the message key.
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("http://www.microsoft.com/windows/downloads/ie/getitnow.mspx"));
      builderContext.append("\">");
      ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("ChromeFrameInstall.upgrade", builderContext, new Object[0]);
      builderContext.append("</a>");
    }}, new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext builderContext) {
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("www.mozilla.com/firefox/"));
      builderContext.append("\">Firefox</a>");
    }}, new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext builderContext) {
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("www.google.com/chrome"));
      builderContext.append("\">Chrome</a>");
    }}
    });
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The id chromeFrame must match the node option passed to CFInstall.check below, since the
    // installer puts its content into this div.
    builderContext.append("<div><div id=\"chromeFrame\"></div></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything up to endContentBlock goes into the named JavaScript block rather than inline
    // into the body; the start and end calls must stay paired.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // jQuery.getScript loads the installer asynchronously, so CFInstall is used only inside the
    // load callback, where it is sure to exist.
    builderContext.append("jQuery.getScript(\"https://ajax.googleapis.com/ajax/libs/chrome-frame/1/CFInstall.min.js\", function () {");
    builderContext.appendNewLine();
    // Each increaseIndent is paired with a decreaseIndent further down, which keeps the emitted
    // script's nesting readable.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("CFInstall.check({node: \"chromeFrame\", oninstall: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.location.href = ");
    // The condition is decided on the server and emitted as a literal: with returnTo null it
    // prints false, so the script runs window.history.back(); otherwise it prints true and assigns
    // the returnTo literal.
    builderContext.append(Boolean.toString(!(((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"))) == null)));
    builderContext.append(" ?\"");
    builderContext.append(JsStringUtil.stringLiteral(((String)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")))));
    builderContext.append("\" :window.history.back();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // A controller is present only when the component serves an action directly, not when it is
    // embedded under a parent.
    TemplateActionController action = ((TemplateActionController)(this.templateActionController));
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      // returnTo is taken from the raw action parameter and passed through the type converter as a
      // String; an absent parameter leaves the conditional checks in renderTemplate to handle it.
      MapSequence.fromMap(rootMap).put("returnTo", ((TypeConvertManager)(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))).<String>fromString(((String)(action.getActionParameters().get("returnTo"))), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  
}
