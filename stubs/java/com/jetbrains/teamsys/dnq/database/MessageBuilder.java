// Stand-in for the maker's transient store: writes the text of an incoming link violation.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

public interface MessageBuilder {
  String build(Iterable<Entity> linkedEntities, Entity target, boolean hasMore);
}
