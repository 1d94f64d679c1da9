/*
 * Provides shared logout and error-redirect behaviour for authentication managers, plus fluent
 * builder bases whose url() comes from subclasses. Logging out with only a service first saves it
 * as the requested URL, then logs out through the security navigator, passing the logout URL as
 * the message. Error redirects build a login URL with renew, return target and message set.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.service.UserService;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;

public abstract class BaseAuthenticationManager implements IAuthenticationManager {
    protected static Log log = LogFactory.getLog(BaseAuthenticationManager.class);
    /**
     * Each setter stores its value and returns the same builder so calls chain; the fields are
     * left for a subclass's url() to read.
     */
    public abstract class LoginUrlBuilder implements IAuthenticationManager.LoginUrlBuilder {
        protected String username;
        protected String message;
        protected boolean gateway = false;
        protected boolean renew = false;
        protected String returnTo;

        public LoginUrlBuilder() {
        }

        public IAuthenticationManager.LoginUrlBuilder withUsername(String username) {
            this.username = username;
            return this;
        }

        public IAuthenticationManager.LoginUrlBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public IAuthenticationManager.LoginUrlBuilder gateway() {
            // Turns gateway on only if a guest user exists; otherwise it is set back to false even
            // if it was on before.
            gateway = !EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
            return this;
        }

        public IAuthenticationManager.LoginUrlBuilder renew() {
            renew = true;
            return this;
        }

        public IAuthenticationManager.LoginUrlBuilder returnTo(String service) {
            returnTo = service;
            return this;
        }
    }
    public abstract class LogoutUrlBuilder implements IAuthenticationManager.LogoutUrlBuilder {

        public LogoutUrlBuilder() {
        }

    }
    public final void logout(final String service) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(service);
        logout(service, getLogout().url());
    }

    public void logout(String service, String message) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout(service, message);
    }


    public ResponseAction redirectToLoginWithError(String service, String message) {
        if (log.isWarnEnabled()) {
            log.warn("Redirect to login because of error: " + message);
        }
        // The chain mutates one fresh builder from getLogin(), so its url() sees renew, returnTo
        // and message together.
        return ControllerOperations.getRedirectResponseAction(getLogin().renew().returnTo(service).withMessage(message).url());
    }
}
