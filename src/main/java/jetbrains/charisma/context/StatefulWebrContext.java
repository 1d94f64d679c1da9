/*
 * A context that records data per entity while still sending messages the stateless way, so its
 * message map is always empty. Its inherited reset() returns null, so resetting through the
 * provider discards it and its data.
 */
package jetbrains.charisma.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public class StatefulWebrContext extends WebrContext implements StatefulContext {
  private static final Map<Entity, List<String>> NO_MESSAGES = Collections.emptyMap();

  // per-request stateful info
  private final Map<Entity, List<ContextData>> data = new LinkedHashMap<Entity, List<ContextData>>();

  @Override
  public Map<Entity, List<String>> getMessages() {
    return NO_MESSAGES;
  }

  @Override
  public Map<Entity, List<ContextData>> getData() {
    return data;
  }

  @Override
  public void addData(final Entity state, final ContextData data) {
    // Lists are created on first use with room for one item, and entities keep insertion order.
    List<ContextData> list = this.data.get(state);
    if (list == null) {
      list = new ArrayList<ContextData>(1);
      this.data.put(state, list);
    }
    list.add(data);
  }
}
