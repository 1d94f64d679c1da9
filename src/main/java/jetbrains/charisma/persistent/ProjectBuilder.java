package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

/**
 * Makes a project: name, short name, who created and who leads it, a description, the number its issues count
 * on from, and the custom fields of its template.
 */
public class ProjectBuilder {
  private final ProjectTemplate template;
  private String name;
  private String shortName;
  private Entity createdBy;
  private Entity leader;
  private String description;
  private long startingNumber;

  public ProjectBuilder(ProjectTemplate template) {
    this.template = template;
  }

  public ProjectBuilder withName(String name) {
    this.name = name;
    return this;
  }

  public ProjectBuilder withShortName(String shortName) {
    this.shortName = shortName;
    return this;
  }

  public ProjectBuilder withCreatedBy(Entity createdBy) {
    this.createdBy = createdBy;
    return this;
  }

  public ProjectBuilder withLeader(Entity leader) {
    this.leader = leader;
    return this;
  }

  public ProjectBuilder withDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * The number before the first issue's: the project's first issue gets the next one.
   */
  public ProjectBuilder withStartingNumber(long startingNumber) {
    this.startingNumber = startingNumber;
    return this;
  }

  public Entity buildProject() {
    Entity project = ProjectImpl.constructor(name, shortName);
    ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).setLastIssueNumber(startingNumber, project);
    PrimitiveAssociationSemantics.set(project, "description", description, String.class);
    DirectedAssociationSemantics.setToOne(project, "createdBy", createdBy);
    DirectedAssociationSemantics.setToOne(project, "leader", leader == null ? createdBy : leader);
    template.addFields(project);
    return project;
  }
}
