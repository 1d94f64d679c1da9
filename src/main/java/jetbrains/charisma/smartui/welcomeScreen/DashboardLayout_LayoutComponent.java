/*
 * Writes the whole welcome page in one pass. The order is: the HTML head, the header, a content
 * div with the escaped title and a folders list filled by the saved-search and tag children, then
 * the page's own content, the footer, the shortcut loader, the browser check, and finally the
 * closing body and html tags. Every child goes through buildChild, which reuses the component
 * built under the same reference name in the previous render when there is one.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The welcome page: the header, the title, the user's saved searches and tags (links to their issues), the page,
 * the footer. Parameter: title.
 */
public class DashboardLayout_LayoutComponent extends LayoutComponent {
  public DashboardLayout_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "DashboardLayout", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Error_LayoutComponent.renderHead(builderContext, getTemplateParameters().get("title"), "smartui");
    buildChild("HeaderNew", "hdr", TemplateComponent.newParamsMap(), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"content dashboard\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"dashboard__title\">");
    builderContext.append(HtmlStringUtil.html(getTemplateParameters().get("title")));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"dashboard__folders\">");
    builderContext.appendNewLine();
    buildChild("UserSavedSearches", "uss", TemplateComponent.newParamsMap(), builderContext);
    buildChild("UserTags", "ut", TemplateComponent.newParamsMap(), builderContext);
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The page placed inside this layout is written here, after the folders list and still inside
    // the content div.
    renderNestedTemplate(builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    buildChild("FooterContent", "ftr", TemplateComponent.newParamsMap(), builderContext);
    buildChild("CustomShortcutsLoader", "csl", TemplateComponent.newParamsMap(), builderContext);
    buildChild("BrowserChecker", "bc", TemplateComponent.newParamsMap(), builderContext);
    // These two decreaseIndent calls step back before </body> and </html>; the levels they undo
    // are not raised in this method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  private void buildChild(String templateName, String childTemplateName, Map<String, Object> childTemplateParameters, TBuilderContext builderContext) {
    // A child from the earlier render under this reference name is kept and only given the new
    // parameters, so any state it holds survives. Otherwise a new child is created from the
    // template name.
    TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent == null) {
      childTemplateComponent = TemplateComponent.create(templateName, this, childTemplateName, childTemplateParameters);
    } else {
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The reference name is set on both paths. The child is then registered under its template
    // name and built into the same context.
    childTemplateComponent.setRefName(childTemplateName);
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }
}
