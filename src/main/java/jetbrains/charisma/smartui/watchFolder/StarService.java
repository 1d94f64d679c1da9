/*
 * Looks up, creates and recognizes a user's star folder, and gives its name, with or without a
 * locale.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;

public interface StarService {
  String getStarName();

  String getStarNameInLocale(Locale locale);

  Entity findStar(Entity user);

  Entity findOrCreateStar(Entity user);

  boolean isStar(Entity watchFolder);
}
