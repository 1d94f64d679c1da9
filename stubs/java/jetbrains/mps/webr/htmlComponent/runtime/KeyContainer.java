// Stand-in for the webr html components: the application's keyboard shortcuts (set in the Spring XML or replaced by
// the shortcuts the administrator uploads); a shortcut asked for by a name nobody defined has no keys.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.ArrayList;
import java.util.List;

public class KeyContainer implements IKeyContainer {
  private volatile List<IKeyStroke> keyStrokes = new ArrayList<IKeyStroke>();

  public synchronized IKeyStroke getKeyStroke(String name) {
    for (IKeyStroke keyStroke : keyStrokes) {
      if (name.equals(keyStroke.getName())) {
        return keyStroke;
      }
    }
    IKeyStroke keyStroke = new LocalizedKeyStroke(name);
    keyStrokes.add(keyStroke);
    return keyStroke;
  }

  public synchronized List<IKeyStroke> getKeyStrokes() {
    return new ArrayList<IKeyStroke>(keyStrokes);
  }

  public synchronized void setKeyStrokes(List<IKeyStroke> keyStrokes) {
    this.keyStrokes = new ArrayList<IKeyStroke>(keyStrokes);
  }
}
