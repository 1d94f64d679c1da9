// Stand-in for the maker's transient store: a sequence of entities computed anew on each iteration.
package com.jetbrains.teamsys.dnq.database;

import java.util.List;
import java.util.function.Supplier;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class TransientEntityIterable extends EntityIterableBase {
  private final Supplier<List<Entity>> entities;

  public TransientEntityIterable(Supplier<List<Entity>> entities) {
    this.entities = entities;
  }

  protected List<Entity> toList() {
    return entities.get();
  }
}
