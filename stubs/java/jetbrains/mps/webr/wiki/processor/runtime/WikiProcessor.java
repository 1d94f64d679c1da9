// Stand-in for the webr wiki processor runtime: a markup language, implemented by the project's processors
// (CharismaWikiProcessor, IssueLinkProcessor).
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public interface WikiProcessor {
  // Normalizes the source before parsing
  String clean(String text);

  // Parser that renders the text to HTML
  IWikiProcessor createProcessor(String text);

  // Parser that gives the plain text of the text, markup removed
  IWikiProcessor createRemoveMarkupProcessor(String text);

  // The markup samples shown as the language's help
  List<WikiBlockHelp> getHelp();
}
