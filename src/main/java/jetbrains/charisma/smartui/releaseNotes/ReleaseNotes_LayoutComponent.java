package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.charisma.smartui.light.Light_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

/**
 * The page of the release notes (issues in HTML, to copy elsewhere): no header and no footer. Parameter: title.
 */
public class ReleaseNotes_LayoutComponent extends Light_LayoutComponent {
  public ReleaseNotes_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "ReleaseNotes", templateParameters);
    getTemplateParameters().put("bodyClassName", "releaseNotes");
  }
}
