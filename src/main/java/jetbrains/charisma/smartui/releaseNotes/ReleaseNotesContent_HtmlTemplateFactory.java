/*
 * Creates ReleaseNotesContent template components for the template runtime. The no-argument form
 * yields a standalone component under the default name, while the other attaches it to a parent
 * with the given name and parameters.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReleaseNotesContent_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ReleaseNotesContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ReleaseNotesContent_HtmlTemplateComponent(parent, name, params);
  }
}
