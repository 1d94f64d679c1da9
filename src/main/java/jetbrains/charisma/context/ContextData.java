/*
 * Marker type with no members for values that stateful contexts store per entity.
 */
package jetbrains.charisma.context;

public interface ContextData {
}
