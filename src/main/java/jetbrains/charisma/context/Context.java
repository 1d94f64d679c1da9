/*
 * Per-thread hooks for user messages, chosen transitions and draft checks, each tied to an entity.
 */
package jetbrains.charisma.context;

import jetbrains.exodus.entitystore.Entity;

public interface Context {

  Context reset();

  void addMessage(String message, Entity issue);

  void addSelectedTransition(String transition, Entity state);

  boolean isNewDraft(Entity state);
}
