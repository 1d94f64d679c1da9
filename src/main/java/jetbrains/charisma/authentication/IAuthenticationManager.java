/*
 * Defines the contract shared by the local manager, the routing delegate and the base class:
 * authorize a login context, build login and logout URLs, log out, and redirect to login on error.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.runtime.response.ResponseAction;

public interface IAuthenticationManager {
    public static final String SESSION_ORIGIN = "SessionOrigin";
    Entity authorize(LoginContext context);

    LoginUrlBuilder getLogin();

    LogoutUrlBuilder getLogout();

    void logout(String service, String message);

    ResponseAction redirectToLoginWithError(String service, String message);

    public void logout(String service);




    /**
     * Options chain on the returned builder before url() is called at the end.
     */
    public interface LoginUrlBuilder {
        LoginUrlBuilder withUsername(String username);

        LoginUrlBuilder withMessage(String message);

        LoginUrlBuilder gateway();

        LoginUrlBuilder renew();

        LoginUrlBuilder returnTo(String service);

        String url();
    }

    
    
    
    
    
    
    
    
    




    public interface LogoutUrlBuilder {
        String url();
    }
}
