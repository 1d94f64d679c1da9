// Stand-in for the webr wiki processor runtime: one entry of a markup help, a title and a wiki source sample
// (both localized when computed).
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class WikiBlockHelp {
  private final _FunctionTypes._return_P0_E0<String> title;
  private final _FunctionTypes._return_P0_E0<String> sample;
  private final boolean showResult;

  // showResult: false where the help shows only the sample, not its rendering beside it
  public WikiBlockHelp(_FunctionTypes._return_P0_E0<String> title, _FunctionTypes._return_P0_E0<String> sample, boolean showResult) {
    this.title = title;
    this.sample = sample;
    this.showResult = showResult;
  }
}
