/*
 * Declares one operation that reorders a sequence of entities, given a parser context.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;

public interface SortProperty {
    Iterable<Entity> sort(Iterable<Entity> issues, @NotNull IContext context);
}
