/*
 * Serializes a reference to a role as a role element carrying the role's name and its admin REST
 * URL. Both come from the single role name passed to the constructor.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "role")
@XmlType(name = "RoleRef")
public class RoleRef {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public RoleRef() {
  }

  public RoleRef(String roleName) {
    name = evalName(roleName);
    url = evalUrl(roleName);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(String roleName) {
    return roleName;
  }

  /**
   * Built with the shared admin URL builder, giving admin/role/<roleName>.
   */
  private String evalUrl(String roleName) {
    return RestAdminUrls.getRoleUrl(roleName).toString();
  }
}
