/*
 * Renders a small syntax help box for comment editing: three sample snippets (image, strong text
 * and heading) and a link to the full markup help page. The "usesMarkdown" template parameter
 * picks either the Markdown samples and the markdown help tab, or the wiki samples and the wiki
 * tab. initTemplateProperties computes linkPrefix, which renderTemplate prepends to the relative
 * "markup?tab=..." path, so the same path works both inside and outside request processing.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MarkupHelp_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Base for the help link. In the fallback case it ends in "/", so appending "markup?tab=..."
   * yields a path under the base URL.
   */
  private String linkPrefix;

  public MarkupHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MarkupHelp_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MarkupHelp", templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent() {
    super(null, null, "MarkupHelp");
  }

  /**
   * With a baseUrl of "B" on the notificationsConfig entity, the prefix becomes "B/" and the
   * Markdown link becomes "B/markup?tab=markdown".
   */
  protected void initTemplateProperties() {
    // outside a request there is no root URI, so fall back to the configured base URL
    linkPrefix = BaseApplication.isInsideRequestProcessing() ? UrlUtil.getRootURI() : (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null) + "/";
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name "markupHelp" and is used as the refresh id;
    // tryRenderHidden ends rendering early when it handles the element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markupHelp")});
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("markupHelp") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markupHelp")})) + "\"");
    builderContext.append(" class=\"wiki-help\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The "usesMarkdown" parameter is cast to Boolean and unboxed, so callers must pass it; a
      // missing value throws NullPointerException instead of selecting either branch.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("usesMarkdown"))) {
        {
          builderContext.appendIndent();
          // The sample snippets are written as literal text inside the spans; they contain no
          // HTML-special characters, so they are not escaped.
          builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">![Alt text](attachment.png)</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">**Strong**</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\"># Heading</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The href is HTML-escaped after the prefix and path are joined. The link opens in a new
          // window, and its text comes from the "MarkdownHelp.help" message.
          builderContext.append("<a class=\"wiki-help__i\" href=\"" + HtmlStringUtil.html(this.linkPrefix + "markup?tab=markdown") + "\" target=\"_blank\">");
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MarkdownHelp.help", builderContext, new Object[0]);
          }
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      } else {
        {
          builderContext.appendIndent();
          // Wiki-syntax counterparts of the three Markdown samples.
          builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">!Image.png!</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">*Strong*</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">=Heading=</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Same link as in the Markdown branch, but pointing to the youtrack-wiki tab and labeled
          // with the "WikiHelp.more" message.
          builderContext.append("<a class=\"wiki-help__i\" href=\"" + HtmlStringUtil.html(this.linkPrefix + "markup?tab=youtrack-wiki") + "\" target=\"_blank\">");
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WikiHelp.more", builderContext, new Object[0]);
          }
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
