// Stand-in for the webr page framework: a stand-in for a child that is not built yet, so that a parent can name
// the widgets and events of its future children (their names depend only on the path).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public class FakeTemplateComponent extends TemplateComponent {
  private FakeTemplateComponent(TemplateComponent parent, String name) {
    super(null, parent, name);
  }

  public static TemplateComponent getChild(TemplateComponent parent, String name) {
    TemplateComponent existing = getChildTemplateComponent(parent, name);
    return existing != null ? existing : new FakeTemplateComponent(parent, name);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    throw new IllegalStateException("A fake template component is not rendered: " + getFullPath());
  }
}
