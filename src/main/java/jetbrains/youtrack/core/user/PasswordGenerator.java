/*
 * Builds 12-character passwords, drawing each character independently and uniformly from a fixed
 * 57-character alphabet with one SecureRandom shared by all calls.
 */
package jetbrains.youtrack.core.user;

import java.security.SecureRandom;

/**
 * Random passwords for accounts created without one.
 */
public class PasswordGenerator {
  private static final String CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final int LENGTH = 12;
  private static final SecureRandom random = new SecureRandom();

  private PasswordGenerator() {
  }

  public static String generate() {
    StringBuilder result = new StringBuilder(LENGTH);
    for (int i = 0; i < LENGTH; i++) {
      result.append(CHARS.charAt(random.nextInt(CHARS.length())));
    }
    return result.toString();
  }
}
