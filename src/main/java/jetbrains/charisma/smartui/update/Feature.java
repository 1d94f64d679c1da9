/*
 * Holds one feature entry with a token, description, type, product, sort order and a release date
 * parsed from text, and FeatureList filters and sorts lists of these. Whether a user has seen an
 * entry is read from and written to the entity on the user's "profile" link, through the
 * UserProfileImpl class registered for "UserProfile".
 */
package jetbrains.charisma.smartui.update;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class Feature {
  protected static Log log = LogFactory.getLog(Feature.class);
  /**
   * Stays null until setDate parses a value. getReleaseDate hands it out unchanged, and
   * FeatureList sorts on it.
   */
  private Long date;
  private String _product;
  public final static String DELIMITER = "|";

  /**
   * The defaults make a new feature visible to every user (COMMON). With Integer.MAX_VALUE as its
   * order, it sorts after every feature that was given an explicit order.
   */
  public Feature() {
    setType(FeatureType.COMMON);
    setOrder(Integer.MAX_VALUE);
  }

  /**
   * Looks up the "profile" link twice: once to find the UserProfileImpl instance and once to pass
   * the profile entity, which holds the seen state.
   */
  public boolean isUnseen(final Entity user) {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(
        (Entity) AssociationSemantics.getToOne(user, "profile"),
        "UserProfile"
    )).isUnseen(this, (Entity) AssociationSemantics.getToOne(user, "profile"));
  }

  /**
   * Records this feature as seen in the same profile entity that isUnseen reads, so a later
   * isUnseen for that user can answer false.
   */
  public void saveAsSeen(final Entity user) {
    ((UserProfileImpl) DnqUtils.getPersistentClassInstance(
        (Entity) AssociationSemantics.getToOne(user, "profile"),
        "UserProfile"
    )).saveAsSeen(this, (Entity) AssociationSemantics.getToOne(user, "profile"));
  }

  public Long getReleaseDate() {
    return date;
  }

  /**
   * Null or empty text is ignored and leaves any earlier date in place. Other text is parsed with
   * the "releaseDateFormat" formatter in the JVM default time zone.
   */
  public void setDate(String usFormatDate) {
    if (usFormatDate == null || usFormatDate.length() <= 0) {
      return;
    }
    try {
      this.date = DateTimeOperations.convert(DateTimeOperations.parseDateTime(usFormatDate, DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.getDefault(), null, null));
    } catch (Exception ex) {
      // A parse failure is only logged and keeps the previous date. The message names
      // getDescription, so set the description first for a useful log line.
      if (log.isErrorEnabled()) {
        log.error("Can't parse release date of feature: " + getDescription(), ex);
      }
    }

  }

  private String myToken;
  public String getToken() {
    return this.myToken;
  }
  public void setToken(String value) {
    this.myToken = value;
  }

  private String myDescription;
  public String getDescription() {
    return this.myDescription;
  }
  public void setDescription(String value) {
    this.myDescription = value;
  }

  private FeatureType myType;
  public FeatureType getType() {
    return this.myType;
  }
  public void setType(FeatureType value) {
    this.myType = value;
  }

  /**
   * A null product becomes the localized "Feature.Unknown_product" text. Product filtering and the
   * product list in FeatureList therefore see that text, not null.
   */
  public String getProduct() {
    if (this._product == null) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Feature.Unknown_product", new Object[0]);
    }
    return this._product;
  }
  public void setProduct(String value) {
    this._product = value;
  }

  private int myOrder;
  public int getOrder() {
    return this.myOrder;
  }
  public void setOrder(int value) {
    this.myOrder = value;
  }
}
