/*
 * Makes a new Context on each call, either plain or with a listener for ordered entities; no
 * context is cached or shared between calls.
 */
package jetbrains.charisma.smartui.persistent;

import jetbrains.youtrack.api.parser.ContextFactory;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.OrderedEntitiesListener;

/**
 * Makes the evaluation contexts of queries.
 */
public class ContextFactoryImpl implements ContextFactory {
  public ContextFactoryImpl() {
  }

  public IContext createContext() {
    return new Context();
  }

  public IContext createContext(OrderedEntitiesListener orderedEntitiesListener) {
    return new Context(orderedEntitiesListener);
  }
}
