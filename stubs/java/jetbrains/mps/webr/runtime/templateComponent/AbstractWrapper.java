// Stand-in for the webr page framework: wraps a child component that is loaded on demand; until
// HtmlTemplate.load(component) it is rendered as a hidden placeholder unless shouldRenderUnWrapped says otherwise.
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.textBuilder.TBuilderContext;

public abstract class AbstractWrapper {
  public AbstractWrapper(TemplateComponent component) {
    component.setWrapper(this);
  }

  public abstract boolean shouldRenderUnWrapped(TBuilderContext builderContext);
}
