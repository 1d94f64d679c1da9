/*
 * Serializes a role as a role element with name, description and a permissionsUrl attribute. The
 * constructor copies name and description and builds the URL from the name alone.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "role")
@XmlType(name = "Role")
public class Role {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "description")
  private String description;

  /**
   * Points at the role's permissions sub-resource, not at the role itself.
   */
  @XmlAttribute(name = "permissionsUrl")
  private String permissionsUrl;

  public Role() {
  }

  public Role(String name, String description) {
    this.name = evalName(name, description);
    this.description = evalDescription(name, description);
    this.permissionsUrl = evalPermissionsUrl(name, description);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getPermissionsUrl() {
    return permissionsUrl;
  }

  private String evalName(String name, String description) {
    return name;
  }

  private String evalDescription(String name, String description) {
    return description;
  }

  private String evalPermissionsUrl(String name, String description) {
    // Appends the role name and a permission segment to admin/role, so role dev gives a path
    // ending admin/role/dev/permission. This differs from the plain role URL that RoleRef uses.
    return UrlUtil.getRestPathUri(new String[]{"admin", "role"}).addPathElements(new String[]{name, "permission"}).addQueryParameters(new QueryParameter[0]).toString();
  }
}
