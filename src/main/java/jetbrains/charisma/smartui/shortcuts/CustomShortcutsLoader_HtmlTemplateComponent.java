/*
 * Renders a script tag that loads the custom shortcuts JavaScript, but only when the current
 * shortcuts JSON entity differs from the defaults. The constructors just forward to
 * TemplateComponent, passing null for a missing action controller or parent. When no template name
 * is given they use CustomShortcutsLoader. The script source is the apply action of
 * CustomShortcuts, whose response is the shortcut JavaScript written by ResponseActionJS.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomShortcutsLoader_HtmlTemplateComponent extends TemplateComponent {
  public CustomShortcutsLoader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomShortcutsLoader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomShortcutsLoader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomShortcutsLoader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller and no parent, so the template name is fixed here.
   */
  public CustomShortcutsLoader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomShortcutsLoader", templateParameters);
  }

  public CustomShortcutsLoader_HtmlTemplateComponent() {
    super(null, null, "CustomShortcutsLoader");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // ResponseActionJS.doAction makes the same defaults check and writes nothing when it matches,
    // so leaving the tag out in that case avoids a request that would return an empty body.
    if (!(EntityOperations.equals(SuppliedShortcuts.getCurrentShortcutsJSON(), SuppliedShortcuts.getDefaults()))) {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\" src=\"");
      // The action URL is HTML-escaped because it is placed inside a double-quoted src attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("CustomShortcuts", "apply", true, true)));
      builderContext.append("\"></script>");
      builderContext.appendNewLine();
    }
  }
}
