/*
 * Deprecated marker interface adding nothing to the transient-store session listener.
 */
package jetbrains.charisma.importConfig;

import jetbrains.exodus.database.TransientStoreSessionListener;

@Deprecated
public interface ImportTransactionListener extends TransientStoreSessionListener {
}
