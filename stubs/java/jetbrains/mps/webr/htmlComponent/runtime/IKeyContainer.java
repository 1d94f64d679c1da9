// Stand-in for the webr html components: the application's keyboard shortcuts by name (bean "keyContainer").
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

public interface IKeyContainer {
  IKeyStroke getKeyStroke(String name);

  List<IKeyStroke> getKeyStrokes();
}
