package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;

/**
 * Runs a parsed query: for whom, with the permissions applied or not, sorted or not.
 */
public interface RequestBuilder {
  RequestBuilder me(Entity user);

  RequestBuilder secure();

  RequestBuilder sort();

  Iterable<Entity> issues();
}
