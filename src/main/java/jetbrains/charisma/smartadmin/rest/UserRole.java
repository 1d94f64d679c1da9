/*
 * Builds the XML form of one role and the projects it applies to, from a role name and a map of
 * strings. The constructor stores the name as given. It turns the map into a list of ProjectRef
 * elements, which are serialized inside a "projects" wrapper element.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

@XmlRootElement(
  name = "userRole"
)
@XmlType(
  name = "UserRole"
)
public class UserRole {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlElementWrapper(
    name = "projects"
  )
  @XmlElement(
    name = "projectRef"
  )
  private List<ProjectRef> projectRef;

  public UserRole() {
  }

  public UserRole(String roleName, Map<String, String> projects) {
    name = evalName(roleName, projects);
    // Copies the computed references into a fresh ArrayList, so the field holds its own list.
    projectRef = ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), evalProjectRef(roleName, projects));
  }

  public String getName() {
    return name;
  }

  public List<ProjectRef> getProjectRef() {
    return projectRef;
  }

  private String evalName(String roleName, Map<String, String> projects) {
    return roleName;
  }

  private List<ProjectRef> evalProjectRef(String roleName, Map<String, String> projects) {
    // Entries are sorted by map value, ascending, and then each key becomes a ProjectRef. For
    // example, {"P1"->"Zeta", "P2"->"Alpha"} yields refs for P2, then P1. An empty map gives an
    // empty list.
    return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), MapSequence.fromMap(projects).sort(new ISelector<IMapping<String, String>, Comparable<?>>() {
      public Comparable<?> select(IMapping<String, String> it) {
        return it.value();
      }
    }, true).select(new ISelector<IMapping<String, String>, ProjectRef>() {
      public ProjectRef select(IMapping<String, String> it) {
        return new ProjectRef(it.key());
      }
    }));
  }
}
