/*
 * Prepares a new account. A user whose login is not the guest login is added, through the security
 * bean, to each UserGroup whose addNewUser property is true. Then any user without a searchRequest
 * link gets one.
 */
package jetbrains.youtrack.core.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Security;

/**
 * Bean "userRegistrationHandlers": what a new account gets. The user joins every group marked "addNewUser"
 * (the guest joins none) and gets its search request.
 */
public class UserRegistrationHandlers {

  public void register(Entity user) {
    // A null login does not equal the guest login, so a user without a login still joins the
    // groups.
    if (!(UserImpl.GUEST_LOGIN.equals(PrimitiveAssociationSemantics.get(user, "login", String.class, null)))) {
      for (Entity group : QueryOperations.query(null, "UserGroup", new PropertyEqual("addNewUser", Boolean.TRUE))) {
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(user, group);
      }
    }
    // This runs for the guest as well; an existing search request is kept, so calling register
    // again adds no second one.
    if (EntityOperations.equals(AssociationSemantics.getToOne(user, "searchRequest"), null)) {
      SearchRequestImpl.constructor(user);
    }
  }
}
