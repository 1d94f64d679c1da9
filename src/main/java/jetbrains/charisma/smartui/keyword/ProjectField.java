/*
 * Lists every project as a value of the field and reads the issue's one project for matching, the
 * sidebar and sorting. fillValues puts each project into the shared project tree under both its
 * short name and its name. It does not filter by user; isAccessible later limits naming to
 * projects where the user holds READ_ISSUE. matches compares the issue's project entity with the
 * value's entity.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistent.ProjectPrefixTreeCreator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

/**
 * "project: DEMO" or "#DEMO": the project of the issue, named by its short name or its name.
 */
public class ProjectField extends QueryField {
  public ProjectField() {
    // The only alias carries SORT, so getSortName returns "project".
    super("project", "Project", new FieldAlias("project", AliasFlag.SORT));
  }

  @Override
  public String getTreeKey() {
    return ProjectPrefixTreeCreator.PROJECT;
  }

  @Override
  public void fillValues(PrefixIterable tree, Entity user) {
    // The user is ignored here, so the tree holds all projects; per-user access is left to
    // isAccessible.
    for (Entity project : QueryOperations.queryGetAll("Project")) {
      FieldValue<Entity> value = valueOf(project);
      // The same value goes in twice, under the short name and under the full name, so a prefix of
      // either finds the project.
      tree.put(value.getName(), value);
      tree.put(value.getDescription(), value);
    }
  }

  public FieldValue<Entity> valueOf(Entity project) {
    // Name is the short name, description is the full name, and the project itself is the matching
    // project.
    return new FieldValue<Entity>(this, project, PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), PrimitiveAssociationSemantics.get(project, "name", String.class, null), project);
  }

  @Override
  public boolean isAccessible(IFieldValue value, Entity user) {
    // A value is accessible only if its project is among those the security bean returns for the
    // user with READ_ISSUE.
    return QueryOperations.contains(((Security) ServiceLocator.getBean("security")).getProjects(user, Permission.READ_ISSUE, false), (Entity) value.getFieldValue());
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), value.getFieldValue());
  }

  @Override
  public Iterable<IFieldValue> getIssueValues(Entity issue, Entity me, boolean useMeValue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // An issue without a project adds nothing to the counts in getUsedValues.
    return project == null ? Collections.<IFieldValue>emptyList() : Collections.<IFieldValue>singletonList(valueOf(project));
  }

  @Override
  public Comparable getSortKey(Entity issue) {
    // Issues sort by the short name of their project, not by its full name.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null);
  }

  @Override
  public boolean isFilterGroup() {
    return true;
  }
}
