package jetbrains.charisma.persistence.user;

import jetbrains.youtrack.core.user.UserRegistrationHandlers;

/**
 * The older name of the bean "userRegistrationHandlers" (UserImpl casts to it, SuperUserImpl to the newer one):
 * one object serves both.
 */
public class ObsoleteUserRegistrationHandlers extends UserRegistrationHandlers {
}
