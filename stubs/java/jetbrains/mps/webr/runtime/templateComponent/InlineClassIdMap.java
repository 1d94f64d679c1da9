// Stand-in for the webr page framework: short CSS class names for the long generated names of inline styles.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

public class InlineClassIdMap {
  private static final InlineClassIdMap INSTANCE = new InlineClassIdMap();

  private final Map<String, String> ids = new HashMap<String, String>();

  public static InlineClassIdMap getInstance() {
    return INSTANCE;
  }

  public synchronized String getId(String inlineClassName) {
    String id = ids.get(inlineClassName);
    if (id == null) {
      id = "ic" + ids.size();
      ids.put(inlineClassName, id);
    }
    return id;
  }
}
