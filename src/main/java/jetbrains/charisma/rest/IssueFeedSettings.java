/*
 * JAXB-mapped settings object with a single sortAsc attribute, copied from a DisplayUserProfile's
 * feed sort flag when the object is built.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.DisplayUserProfile;

@XmlRootElement(name = "issueFeedSettings")
@XmlType(name = "IssueFeedSettings")
public class IssueFeedSettings {

  @XmlAttribute(name = "sortAsc")
  private boolean sortAsc;

  /**
   * Used by JAXB; sortAsc stays false.
   */
  public IssueFeedSettings() {
  }

  public IssueFeedSettings(final DisplayUserProfile profile) {
    this.sortAsc = evalSortAsc(profile);
  }

  public boolean getSortAsc() {
    return sortAsc;
  }

  private boolean evalSortAsc(final DisplayUserProfile profile) {
    return profile.isFeedSortAsc();
  }
}
