/*
 * Compact project view exposing name and shortName as XML attributes, both read from a persistent
 * project entity when the object is constructed.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectShort")
public class ProjectShort {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "shortName")
  private String shortName;

  public ProjectShort() {
  }

  public ProjectShort(Entity project) {
    this.name = evalName(project);
    this.shortName = evalShortName(project);
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  private String evalName(Entity project) {
    // When the entity has no name, the default supplied by IssueFolderImpl.getNullName is returned
    // instead.
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalShortName(Entity project) {
    // No default is given here, so a project without a shortName yields null and JAXB leaves the
    // attribute out.
    return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }
}
