/*
 * Emits the browser-check markup: a noscript heading for clients without JavaScript, and a
 * deferred script that runs the client-side checker. The script sets the checker's two redirect
 * URLs and then calls check() unless the visitor is a search bot. The error URL leads to the
 * UnsupportedBrowser page with returnTo set to the current location, and that page's action reads
 * the value back. There are no template parameters; renderTemplate needs nothing beyond the
 * localizer bean.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The constructors forward to TemplateComponent; the forms that take no name default it to
 * "BrowserChecker".
 */
public class BrowserChecker_HtmlTemplateComponent extends TemplateComponent {
  public BrowserChecker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BrowserChecker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BrowserChecker", templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent() {
    super(null, null, "BrowserChecker");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Browsers show noscript content only when scripting is off, so this heading appears exactly
    // when the check below cannot run.
    builderContext.append("<noscript>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h3 class=\"c13\">");
    // The localized text is HTML-escaped because it is inserted into markup as plain text.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.IncompatibleBrowser", new Object[]{})));
    builderContext.append("</h3>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</noscript>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    // Appended inside the opening tag, before ">", so it becomes part of the script element's
    // attributes.
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.ERROR_URL = \"");
    // The server builds the page URI, and stringLiteral escapes it for use inside the JavaScript
    // string that the surrounding quotes open. The query string is concatenated in JavaScript at
    // run time, because window.location is only known in the browser.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("UnsupportedBrowser", "", new QueryParameter[0])));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.CHROME_FRAME_INSTALL_URL = \"");
    // Same construction as the error URL, but for the ChromeFrameInstall page.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("ChromeFrameInstall", "", new QueryParameter[0])));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // When Webr.util.Util.isSearchBot is true, check() is never called, so crawlers are never
    // redirected.
    builderContext.append("if (!Webr.util.Util.isSearchBot) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.check();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }
}
