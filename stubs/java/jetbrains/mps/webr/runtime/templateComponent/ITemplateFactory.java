// Stand-in for the webr page framework: creates the component of one template (found by the template's name).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params);
}
