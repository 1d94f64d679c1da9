package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;
import java.util.ResourceBundle;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "starService": the star tag of a user holds the issues he watches. Its name is "Star" in the program's
 * language (resource bundle jetbrains/charisma/smartui/watchFolder/StarService(_xx).properties).
 */
public class DefaultStarService implements StarService {
  private static final String BUNDLE = "jetbrains.charisma.smartui.watchFolder.StarService";

  public String getStarName() {
    return getStarNameInLocale(ApplicationMetaDataImpl.getLocale());
  }

  public String getStarNameInLocale(Locale locale) {
    return ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString("star");
  }

  public Entity findStar(Entity user) {
    return EntityOperations.equals(user, null) ? null : IssueTagImpl.getTag(user, getStarName(), false);
  }

  public Entity findOrCreateStar(Entity user) {
    return IssueTagImpl.getTag(user, getStarName(), true);
  }

  /**
   * A tag named as the star.
   */
  public boolean isStar(Entity watchFolder) {
    return DnqUtils._instanceOf(watchFolder, "IssueTag") && getStarName().equals(PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, null));
  }
}
