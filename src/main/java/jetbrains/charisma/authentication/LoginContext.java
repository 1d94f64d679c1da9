/*
 * Carries a login attempt's credentials together with the outcome that authentication fills in:
 * the matched user and whether only admins may log in.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

public class LoginContext {
    private String login;
    private String password;
    private Entity user;
    private boolean restrictToLowLevelAdmins;

    public LoginContext(String login, String password) {
        this.login = login;
        this.password = password;
        this.restrictToLowLevelAdmins = false;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public Entity getUser() {
        return user;
    }

    public boolean getRestrictToLowLevelAdmins() {
        return restrictToLowLevelAdmins;
    }

    /**
     * Both setters are package-private, so only this package can record the user or turn on the
     * restriction, which starts false.
     */
    void setUser(Entity user) {
        this.user = user;
    }

    void setRestrictToLowLevelAdmins(boolean restrictToLowLevelAdmins) {
        this.restrictToLowLevelAdmins = restrictToLowLevelAdmins;
    }
}
