// Stand-in for the webr user management (bean "principalManager", scope "webLocal": one per HTTP session): the
// signed-in user of the session, or the user a server job acts for on the current thread. The user is kept by its
// id and read again in the current store session.
package jetbrains.mps.webr.userManagement.runtime;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PrincipalManager {
  private final ThreadLocal<Entity> temporaryServerPrincipal = new ThreadLocal<Entity>();
  private volatile Entity principal;
  private volatile String principalId;

  public Entity getPrincipal() {
    Entity temporary = temporaryServerPrincipal.get();
    if (temporary != null) {
      return temporary;
    }
    String id = principalId;
    if (id == null) {
      return null;
    }
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      return principal;
    }
    Entity current = (Entity) TypeConvertManager.getInstance().fromString(id, Entity.class.getName());
    if (current == null) {
      // the user was deleted
      setPrincipal(null);
    }
    return current;
  }

  public void setPrincipal(Entity user) {
    principal = user;
    principalId = user == null ? null : TypeConvertManager.getInstance().toString(user);
  }

  public void setTemporaryServerPrincipal(Entity user) {
    temporaryServerPrincipal.set(user);
  }

  public void unsetTemporaryServerPrincipal() {
    temporaryServerPrincipal.remove();
  }
}
