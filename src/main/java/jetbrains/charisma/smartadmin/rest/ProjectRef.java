/*
 * Serializes a reference to a project as a project element. Its id attribute is the short name,
 * and its url attribute is the admin REST address built from that same name.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectRef")
public class ProjectRef {

  @XmlAttribute(name = "id")
  private String id;

  @XmlAttribute(name = "url")
  private String url;

  public ProjectRef() {
  }

  /**
   * Both attributes come from the one short name, so id and url name the same project.
   */
  public ProjectRef(String shortName) {
    id = evalId(shortName);
    url = evalUrl(shortName);
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  private String evalId(String shortName) {
    return shortName;
  }

  private String evalUrl(String shortName) {
    return RestAdminUrls.getProjectUrl(shortName).toString();
  }
}
