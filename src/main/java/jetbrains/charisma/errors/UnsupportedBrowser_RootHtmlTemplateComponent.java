/*
 * Renders the body of the error page shown when a browser is not supported. The controller's
 * action creates this component nested inside a layout. fillLayoutParameters gives that layout its
 * title and root CSS class, and initTemplateParameters copies the "returnTo" action parameter into
 * this component's parameters. renderTemplate then writes a heading and a paragraph, and adds the
 * requested address only when returnTo is present. Every visible string comes from the "localizer"
 * bean, looked up through ServiceLocator on each use.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors forward to TemplateComponent with different mixes of action controller, parent
 * and parameters. The two forms that take no name default it to "UnsupportedBrowser".
 */
public class UnsupportedBrowser_RootHtmlTemplateComponent extends TemplateComponent {
  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UnsupportedBrowser", templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent() {
    super(null, null, "UnsupportedBrowser");
  }

  /**
   * Puts two entries into the map the enclosing layout reads, replacing any values already stored
   * under these keys. "title" is the localized message, formatted with the builder context and the
   * application name from the "centralManager" bean, HTML-escaped. "rootClass" is set to
   * "errorPage", the CSS class for the layout root.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnsupportedBrowser.{YouTrack}_|_commit_not_found", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  /**
   * The output is an h1 heading, then a p element whose content is indented one level deeper than
   * its tags.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UnsupportedBrowser.Unsupported_Browser", builderContext, new Object[]{});
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Reads returnTo from the current component's parameters, which initTemplateParameters filled.
    // If it is null, the address sentence and its br are left out. For example, a request with
    // returnTo=/issues produces the sentence with /issues as {page_address}, followed by br.
    if (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")) != null) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UnsupportedBrowser.You_have_requested_this_page_at_{page_address}", builderContext, new Object[]{HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")))});
      builderContext.append("<br/>");
    }
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UnsupportedBrowser.You_are_using_an_unsupported_browser_that_has_security_issues_and_does_not_support_global_web_standards_We_suggest_that_you_install_any_of_the_following_up-to-date_browsers_{Firefox}_{Chrome}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The fixed URL is HTML-escaped like any other attribute value.
        builderContext.append(HtmlStringUtil.html("https://www.mozilla.com/firefox/"));
        builderContext.append("\">Firefox</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("https://www.google.com/chrome"));
        builderContext.append("\">Chrome</a>");
      }
    }});
    builderContext.appendNewLine();
    // Undoes the increaseIndent made before the paragraph content, so the closing p lines up with
    // the opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * Only a component created with an action controller builds its map from the request: it puts
   * "returnTo", converted to String by the "typeConvertManager" bean. Components made by the
   * factory or by the no-controller constructors take the superclass default instead.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("returnTo", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("returnTo")), String.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
