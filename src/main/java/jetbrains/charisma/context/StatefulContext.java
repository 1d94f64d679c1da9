/*
 * Extends the context with per-entity maps of messages and attached data that callers can read
 * back.
 */
package jetbrains.charisma.context;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public interface StatefulContext extends Context {

  // stateful
  Map<Entity, List<String>> getMessages();

  Map<Entity, List<ContextData>> getData();

  void addData(Entity state, ContextData data);
}
