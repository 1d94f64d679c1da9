/*
 * Account helpers. One finds or creates a user by normalized login; for a newly created user it
 * registers the user, links optional user data to it and passes it through the ringImporter bean.
 * The other derives a free login by appending an increasing counter.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.UserDataFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingImporter;
import jetbrains.charisma.persistence.user.UserImpl;

import org.jetbrains.annotations.NotNull;

public class UserUtil {
    @NotNull
    public static Entity findOrCreateAndImport(String login, String email,
                                               String password, String displayName,
                                               final UserDataFactory userDataFactory) {
        Entity user = UserImpl.findOrCreate(LoginUtils.fix(login), email, password, displayName, "login");
        // Only a newly created user is registered, given user data and imported; an existing user
        // is returned as found.
        if (EntityOperations.isNew(user)) {
            ((jetbrains.charisma.persistence.user.UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).register(user);
            // A null factory means no user data entity is created.
            if (userDataFactory != null) {
                Entity userData = userDataFactory.createUserData();
                DirectedAssociationSemantics.setToOne(userData, "user", user);
            }
            // The entity returned by the importer replaces the local reference and is what the
            // caller receives.
            user = ((RingImporter) ServiceLocator.getBean("ringImporter")).importUser(user);
        }
        return user;
    }

    public static String findUniqueUserLogin(String login) {
        int uniqueSuffix = 0;
        String loginBase = login;
        // Example: if alice and alice1 exist, the loop tries alice1, then alice2, and returns
        // alice2. A login that is already free is returned unchanged.
        while (!EntityOperations.equals(UserImpl.findUser(login), null)) {
            login = loginBase + (++uniqueSuffix);
        }
        return login;
    }
}
