/*
 * Declares one factory method that produces a new user-data entity.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

public interface UserDataFactory {
  Entity createUserData();
}
