/*
 * Registers itself in run as the persistent class of "UserProfile", and constructor creates
 * profiles through that registered instance. Seen features are one delimited string: isUnseen
 * splits it and looks for the token, and saveAsSeen appends to it.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Arrays;

import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Entity "UserProfile": a user's settings (read and written through UserProfileService) and the tokens of the
 * features the user has seen, kept in "seenFeatures" separated by Feature.DELIMITER.
 */
public class UserProfileImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserProfile";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public boolean isUnseen(Feature feature, Entity profile) {
    String seen = PrimitiveAssociationSemantics.get(profile, "seenFeatures", String.class, null);
    // The quoting makes regex characters in the delimiter match literally; only a whole piece
    // equal to the token counts, so a token that is a prefix of a stored one is still unseen.
    return seen == null || !(Arrays.asList(seen.split("\\Q" + Feature.DELIMITER + "\\E")).contains(feature.getToken()));
  }

  public void saveAsSeen(Feature feature, Entity profile) {
    if (isUnseen(feature, profile)) {
      String seen = PrimitiveAssociationSemantics.get(profile, "seenFeatures", String.class, null);
      // The first token is stored alone with no leading delimiter; the isUnseen check above keeps
      // a token from being stored twice.
      PrimitiveAssociationSemantics.set(profile, "seenFeatures", (seen == null ? "" : seen + Feature.DELIMITER) + feature.getToken(), String.class);
    }
  }
}
