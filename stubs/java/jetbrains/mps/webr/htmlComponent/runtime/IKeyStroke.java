// Stand-in for the webr html components: a named keyboard shortcut.
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

public interface IKeyStroke {
  String getName();

  String getDescription();

  String getPresentation();

  String getPresentation(UserOS os, UserBrowser browser);
}
