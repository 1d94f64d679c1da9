// Stand-in for the webr page framework: renders a piece of template content into a string (a script to answer,
// a text), with the given component as the current one.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  private ContentBuilder() {
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean withScriptBlocks) {
    return toString(content, withScriptBlocks, null);
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean withScriptBlocks, TemplateComponent current) {
    TemplateActionController action = current == null ? null : current.findTemplateActionController();
    TBuilderContext builderContext = new TBuilderContext(action);
    if (current != null) {
      builderContext.pushCurrentTemplateComponent(current);
    }
    content.invoke(builderContext);
    String result = builderContext.getContent();
    if (withScriptBlocks) {
      result += builderContext.getContentBlock(TBuilderContext.JAVASCRIPT_CONTENT);
    }
    return result;
  }
}
