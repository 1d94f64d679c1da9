/*
 * Holds one email address with an optional personal name and returns its parts as text, or "" when
 * nothing is held. update builds the address from a separate address and name. parse builds it
 * from one typed line in the form Name <address>. parse rejects empty input, unparsable text, more
 * than one address, or none, each with a localized ParseException.
 */
package jetbrains.charisma.main;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SingleSmtpAdressWrapper {
  private InternetAddress address;

  public SingleSmtpAdressWrapper() {
  }

  public void update(String address, String personal) {
    try {
      // A null address becomes "". This constructor does not check address syntax. A personal name
      // that cannot be encoded leaves the wrapper empty.
      this.address = new InternetAddress((address == null ? "" : address), personal);
    } catch (UnsupportedEncodingException ignored) {
      this.address = null;
    }
  }

  public void parse(String unparsed) throws AddressException, ParseException {
    if ((unparsed == null) || ((unparsed != null) && (unparsed.length() == 0))) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.Empty_email_and_personal"));
    }
    InternetAddress[] addresses;
    try {
      // An AddressException from parsing is rethrown as a ParseException with a localized message.
      // Two comma-separated addresses parse to an array of length 2, which the next check rejects.
      addresses = InternetAddress.parse(unparsed);
    } catch (AddressException exception) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.Cannot_parse_email_address"));
    }
    if (addresses.length > 1) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.Only_one_email_address_available"));
    }
    if (addresses.length == 0) {
      throw new ParseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleSmtpAdressWrapper.No_email_has_been_specified"));
    }
    this.address = addresses[0];
    // The address is stored before validate runs. If validation then throws AddressException, the
    // wrapper already holds that failing address.
    this.address.validate();
  }

  public String getAddress() {
    return (this.address == null ? "" : this.address.getAddress());
  }

  public String getPersonal() {
    return (this.address == null ? "" : this.address.getPersonal());
  }

  public String getRaw() {
    if (this.address == null) {
      return "";
    } else {
      // Without a personal name only the bare address is returned. Otherwise the full
      // name-and-address form is returned in Unicode, not MIME-encoded.
      return (isPersonalEmpty(this.address.getPersonal()) ? this.address.getAddress() : this.address.toUnicodeString());
    }
  }

  public static boolean isPersonalEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }
}
