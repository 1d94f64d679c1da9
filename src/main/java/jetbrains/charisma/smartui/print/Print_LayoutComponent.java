package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.smartui.light.Light_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

/**
 * The printable page of an issue list: no header and no footer (the page has its own back link). Parameter: title.
 */
public class Print_LayoutComponent extends Light_LayoutComponent {
  public Print_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Print", templateParameters);
    getTemplateParameters().put("bodyClassName", "print");
  }
}
