// Stand-in for the webr wiki processor runtime: one parse of one text, made by WikiProcessor.createProcessor or
// createRemoveMarkupProcessor; process() gives the result (HTML or plain text).
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

public interface IWikiProcessor {
  // parameters: rendering options of the caller (e.g. the issue the text belongs to); may be empty, never null
  String process(Map<String, Object> parameters);
}
