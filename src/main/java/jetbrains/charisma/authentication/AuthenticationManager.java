/*
 * Authenticates a login attempt against local user accounts, then applies ban and admin-only
 * checks to the result. authorize calls authenticateWithLocalAccount, which acts only when the
 * context holds no user yet: the name "guest" or a missing login or password yields the guest
 * user; otherwise it takes the first user whose login or email matches and whose stored bcrypt
 * hash accepts the password. Login and logout URLs both resolve to the context path plus "/login".
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mindrot.jbcrypt.BCrypt;

import webr.framework.controller.BaseApplication;

public class AuthenticationManager extends BaseAuthenticationManager {
    protected
    static Log log = LogFactory.getLog(AuthenticationManager.class);

    public AuthenticationManager() {
    }

    public Entity authorize(LoginContext context) {
        try {
            Entity localUser = authenticateWithLocalAccount(context);
            if (!EntityOperations.equals(localUser, null)) {
                context.setUser(localUser);
            }
        } catch (Throwable ex) {
            if (log.isErrorEnabled()) {
                log.error("Error on local authentificating", ex);
            }
        }

        Entity result = context.getUser();

        // A banned user is turned into a null result rather than an exception.
        if (!EntityOperations.equals(result, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).isBanned(result)) {
            result = null;
        }
        // Only reached for non-banned users; throwing here skips the session flush below.
        if (!EntityOperations.equals(result, null) && context.getRestrictToLowLevelAdmins() && !((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).hasPermission(Permission.ADMIN_READ_APP, result)) {
            throw new LoginIsAllowedForAdminsOnlyException();
        }

        DnqUtils.getCurrentTransientSession().flush();
        return result;
    }

    public IAuthenticationManager.LoginUrlBuilder getLogin() {
        return new LoginUrlBuilder() {
            public String url() {
                return getRelativeLocalLoginUrl();
            }
        };
    }

    public IAuthenticationManager.LogoutUrlBuilder getLogout() {
        return new LogoutUrlBuilder() {
            public String url() {
                return getRelativeLocalLoginUrl();
            }
        };
    }

    public String getRelativeLocalLoginUrl() {
        return BaseApplication.getRequest().getContextPath() + "/login";
    }

    private Entity authenticateWithLocalAccount(LoginContext context) {
        Entity user = null;
        if (EntityOperations.equals(context.getUser(), null)) {
            String username = context.getLogin();
            if ((username != null) && (username.length() > 0)) {
                // Trims, then turns inner spaces into underscores, e.g. " john doe " becomes
                // "john_doe"; an empty login is left as is.
                username = (username == null ? null : username.trim()).replace(' ', '_');
            }
            String password = context.getPassword();
            // isEqual is null-tolerant, so a null login falls through to the guest branch below.
            if (isEqual(username, "guest")) {
                user = ((UserService) ServiceLocator.getBean("userService")).getGuest();
            } else if (username != null && password != null) {
                // Several users may match by login or email; the loop keeps the first whose hash
                // verifies, and users without a stored password are skipped.
                Iterable<Entity> users = QueryOperations.query(null, "User", new Or(new PropertyEqual("login", username), new PropertyEqual("email", username)));
                for (Entity candidate : users) {
                    String hashedPassword = PrimitiveAssociationSemantics.get(candidate, "password", String.class, null);
                    if (hashedPassword != null && BCrypt.checkpw(password, hashedPassword)) {
                        user = candidate;
                        break;
                    }
                }
            } else {
                // A login with no password, or a password with no login, also yields the guest
                // user.
                user = ((UserService) ServiceLocator.getBean("userService")).getGuest();
            }
        }
        return user;
    }

    private static boolean isEqual(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
