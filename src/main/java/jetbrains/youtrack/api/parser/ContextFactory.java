/*
 * Creates query evaluation contexts, optionally with a listener that is told of entities as
 * ordered results place them.
 */
package jetbrains.youtrack.api.parser;

public interface ContextFactory {
  IContext createContext();

  IContext createContext(OrderedEntitiesListener orderedEntitiesListener);
}
