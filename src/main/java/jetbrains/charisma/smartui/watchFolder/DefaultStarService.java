package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;
import java.util.ResourceBundle;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.ITranslator;

/**
 * Bean "starService": the star tag of a user holds the issues he watches. Its name is "Star" in the program's
 * language (resource bundle jetbrains/charisma/smartui/watchFolder/StarService(_xx).properties); when the language
 * changes, the star tags are renamed (as a translator of the localization controller).
 */
public class DefaultStarService implements StarService, ITranslator {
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

  public void toLocale(Locale fromLocale, Locale locale) {
    String oldName = getStarNameInLocale(fromLocale);
    String newName = getStarNameInLocale(locale);
    if (oldName.equals(newName)) {
      return;
    }
    for (Entity tag : Sequence.fromIterable(QueryOperations.query(null, "IssueTag", new PropertyEqual("name", oldName))).toListSequence()) {
      PrimitiveAssociationSemantics.set(tag, "name", newName, String.class);
    }
  }

  public int getOrdinal() {
    return 60;
  }
}
