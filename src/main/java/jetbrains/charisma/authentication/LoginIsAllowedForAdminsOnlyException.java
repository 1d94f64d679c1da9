/*
 * Unchecked error thrown when login is limited to admins and the user lacks admin read permission.
 */
package jetbrains.charisma.authentication;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LoginIsAllowedForAdminsOnlyException extends RuntimeException {
    /**
     * Resolved through the localizer bean once, at class initialization, so that bean must already
     * be registered.
     */
    static public String DEFAULT_MESSAGE = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LoginIsAllowedForAdminsOnlyException.Authentication_is_temporarily_unavailable_Please_contact_your_server_administrators", new Object[]{});


    public LoginIsAllowedForAdminsOnlyException() {
        this(DEFAULT_MESSAGE);
    }

    public LoginIsAllowedForAdminsOnlyException(String message) {
        super(message);
    }

}
