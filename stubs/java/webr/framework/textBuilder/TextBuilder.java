// Stand-in for the webr page framework: a text template (an RSS item) rendered into a TBuilderContext.
package webr.framework.textBuilder;

import java.util.Map;

public abstract class TextBuilder {
  public TextBuilder() {
  }

  public abstract void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext);
}
