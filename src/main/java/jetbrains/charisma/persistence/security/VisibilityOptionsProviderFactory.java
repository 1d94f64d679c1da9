/*
 * Supplies a VisibilityOptionsProvider through its single accessor.
 */
package jetbrains.charisma.persistence.security;

public interface VisibilityOptionsProviderFactory {
    VisibilityOptionsProvider getProvider();
}
