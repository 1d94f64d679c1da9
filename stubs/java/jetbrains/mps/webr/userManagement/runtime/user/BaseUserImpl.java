// Stand-in for the webr user management: the persistent class of the user entity type, the base of the
// application's UserImpl (the store's BasePersistentClassImpl gives the hooks).
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

public abstract class BaseUserImpl extends BasePersistentClassImpl {
  protected BaseUserImpl() {
  }
}
