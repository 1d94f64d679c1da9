/*
 * Routes every authentication call to one of two registered managers, chosen again on each call:
 * the hub manager when the ring config is enabled, otherwise the local manager. Before delegating
 * authorize, it marks the context as admin-only when the ring config reports itself broken and the
 * system property jetbrains.youtrack.localLoginAllowed is unset.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingConfig;

import webr.framework.runtime.response.ResponseAction;

public class AuthenticationManagerDelegate implements IAuthenticationManager {
    public Entity authorize(LoginContext context) {
        // Setting that property to any value, even an empty one, lifts the restriction; the flag
        // is set whichever delegate then runs.
        context.setRestrictToLowLevelAdmins(((RingConfig) ServiceLocator.getBean("ringConfig")).isBroken() && System.getProperty("jetbrains.youtrack.localLoginAllowed") == null);
        return getDelegate().authorize(context);
    }

    public LoginUrlBuilder getLogin() {
        return getDelegate().getLogin();
    }

    public LogoutUrlBuilder getLogout() {
        return getDelegate().getLogout();
    }

    public void logout(String service, String message) {
        getDelegate().logout(service, message);
    }

    public void logout(final String service) {
        getDelegate().logout(service);
    }


    public ResponseAction redirectToLoginWithError(String service, String message) {
        return getDelegate().redirectToLoginWithError(service, message);
    }

    private IAuthenticationManager getDelegate() {
        if (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled()) {
            return (IAuthenticationManager) ServiceLocator.getBean("hubAuthenticationManager");
        } else {
            return (AuthenticationManager) ServiceLocator.getBean("youtrackAuthenticationManager");
        }
    }

}
