/*
 * Holds the build's release date. init parses it once from a day-month-year string that is set as
 * a bean property. The date is handed out as a Calendar copy, as epoch milliseconds, or as text
 * formatted for the current user. init must run after setReleaseDatePresentation, and releaseDate
 * stays null until init runs. Formatting uses the date pattern and time zone of the current user's
 * profile, or of the guest's profile when no user is present, together with the application's
 * locale data.
 */
package jetbrains.charisma.main;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jetbrains.charisma.date.DateTimeFormatters;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Security;

import org.joda.time.format.DateTimeFormatter;

public class ReleaseDateManager {
  private static final String PLACE_HOLDER = "@build.time@";
  private Calendar releaseDate;
  private String myReleaseDatePresentation;

  /**
   * releaseDate is parsed from the presentation string (dd-MM-yyyy);
   * if the presentation is still the build placeholder, the current time is kept,
   * any other unparsable value fails initialization
   */
  public ReleaseDateManager() {
  }

  public void init() {
    try {
      // The Calendar is created before parsing, so when the placeholder fails to parse the time
      // taken at init remains as the date.
      releaseDate = Calendar.getInstance();
      releaseDate.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(getReleaseDatePresentation()));
    } catch (Throwable e) {
      if (!PLACE_HOLDER.equals(getReleaseDatePresentation())) {
        throw new RuntimeException("Cannot parse release date: " + getReleaseDatePresentation());
      }
    }
  }

  public Calendar getReleaseDateAsCaledar() {
    // A clone is returned so callers can shift the date without changing the stored one.
    return (Calendar) releaseDate.clone();
  }

  public long getReleaseDate() {
    return releaseDate.getTimeInMillis();
  }

  public String getFormattedReleaseDate() {
    GeneralUserProfile profile;
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()) {
      profile = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile();
    } else {
      profile = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((Security) ServiceLocator.getBean("security")).getGuest());
    }

    // The formatter is looked up by the name held in the profile's date field format setting.
    DateTimeFormatter fmt = ((DateTimeFormatters) ServiceLocator.getBean("dateTimeFormatters")).getFormatterForName(profile.getDateFieldFormat());
    return fmt.withLocale(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData"))
        .getLocaleData((Entity) ServiceLocator.getBean("applicationMetaData"))).withZone(profile.getTimeZone()).print(getReleaseDate());
  }

  public String getReleaseDatePresentation() {
    return myReleaseDatePresentation;
  }

  public void setReleaseDatePresentation(String value) {
    myReleaseDatePresentation = value;
  }

}
