/*
 * Gives the Project entity its persistent behaviour on top of the issue folder base. That covers
 * creation with a zeroed issue counter, a before-flush trigger that trims and validates the names,
 * and numbering of new issues. It also covers access by the user's permission on the project,
 * pinning through ProjectPin entities, and lookup and deletion helpers. findProject matches short
 * names without regard to letter case, and the uniqueness check in the trigger keeps that match
 * unambiguous.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.regex.Pattern;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

/**
 * A project: a folder of issues with a short name ("JT") that prefixes the ids of its issues ("JT-12"), a leader,
 * its custom fields (link "fields") and the counter of its issue numbers.
 */
public class ProjectImpl extends IssueFolderImpl {
  private static String __ENTITY_TYPE__ = "Project";
  /**
   * Allows only ASCII letters, digits and underscores, at least one of them: "JT_2" passes, while
   * "JT-2" and "" do not.
   */
  private static final Pattern SHORT_NAME = Pattern.compile("[a-zA-Z0-9_]+");

  /**
   * Orders projects by name, then by id (a total order, as binary search needs).
   */
  public static final Comparator<Entity> COMPARATOR = new Comparator<Entity>() {
    public int compare(Entity a, Entity b) {
      String nameA = (String) PrimitiveAssociationSemantics.get(a, "name", String.class, "");
      String nameB = (String) PrimitiveAssociationSemantics.get(b, "name", String.class, "");
      // The comparison ignores case, so "alpha" and "Alpha" compare equal and fall through to the
      // id. A missing name sorts as the empty string, before all others.
      int result = nameA.compareToIgnoreCase(nameB);
      return result != 0 ? result : a.getId().compareTo(b.getId());
    }
  };

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The counter starts at 0, so the first issue reported gets number 1.
   */
  protected Entity _constructor(String name, String shortName, String _entityType_) {
    Entity project = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    PrimitiveAssociationSemantics.set(project, "lastIssueNumber", 0L, Long.class);
    return project;
  }

  public static Entity constructor(String name, String shortName) {
    // Reaches the ProjectImpl registered for the type in run, then builds the entity through it.
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, __ENTITY_TYPE__);
  }

  public boolean isPropertyRequired(String name, Entity project) {
    return "name".equals(name) || "shortName".equals(name);
  }

  /**
   * Trims the names; the short name (the prefix of issue ids) must be letters, digits and underscores, and no
   * other project may have it in any letter case.
   */
  public void executeBeforeFlushTrigger(Entity project) {
    super.executeBeforeFlushTrigger(project);
    // A project being removed is not validated.
    if (EntityOperations.isRemoved(project)) {
      return;
    }
    String name = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, null);
    // Written only when trimming changes something, so an unchanged name does not turn into a
    // change.
    if (name != null && !(name.equals(name.trim()))) {
      PrimitiveAssociationSemantics.set(project, "name", name.trim(), String.class);
    }
    String shortName = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    if (shortName == null) {
      // Without a short name there is nothing more to check here.
      return;
    }
    if (!(shortName.equals(shortName.trim()))) {
      shortName = shortName.trim();
      PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    }
    // Checked on the trimmed value, so " JT " is saved as "JT" and passes.
    if (!(SHORT_NAME.matcher(shortName).matches())) {
      String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project_ID_{0}_can_contain_only_latin_letters_digits_and_underscores", shortName);
      throw new ConstraintsValidationException(new SimplePropertyValidationException(message, message, (TransientEntity) project, "shortName"));
    }
    // Scans every project and rejects a short name that differs only in letter case, such as "jt"
    // against "JT". Projects without a short name never match, since equalsIgnoreCase of null is
    // false.
    for (Entity other : QueryOperations.queryGetAll(__ENTITY_TYPE__)) {
      if (!(EntityOperations.equals(other, project)) && shortName.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(other, "shortName", String.class, null))) {
        String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project_with_ID_{0}_already_exists", shortName);
        throw new ConstraintsValidationException(new UserConstraintValidationException(message, (TransientEntity) project));
      }
    }
  }

  /**
   * The number of the next issue reported in the project; counts on from the last one.
   */
  public long nextIssueNumber(Entity project) {
    // Reads the stored counter, adds one and writes it back: with lastIssueNumber 41 this returns
    // and stores 42. It needs the counter to be set, as the constructor does.
    long next = (Long) PrimitiveAssociationSemantics.get(project, "lastIssueNumber", Long.class, null) + 1;
    PrimitiveAssociationSemantics.set(project, "lastIssueNumber", next, Long.class);
    return next;
  }

  /**
   * After this, the next call of nextIssueNumber returns number + 1.
   */
  public void setLastIssueNumber(long number, Entity project) {
    PrimitiveAssociationSemantics.set(project, "lastIssueNumber", number, Long.class);
  }

  public boolean isAccessible(Operation operation, Entity user, Entity project) {
    if (user == null) {
      return false;
    }
    // Unlike the folder base, this asks for the permission on this project itself, not just on the
    // type. Without a user the answer is false.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(__ENTITY_TYPE__, operation, project, user);
  }

  /**
   * The pins of a deleted project go with it.
   */
  public void destructor(Entity project) {
    // The pins are copied into a list before removal, so the query result is not walked while it
    // changes.
    for (Entity pin : Sequence.fromIterable(QueryOperations.query(null, "ProjectPin", new LinkEqual("project", project))).toListSequence()) {
      EntityOperations.remove(pin);
    }
    super.destructor(project);
  }

  public Iterable<Entity> getQueryProjects(Entity project) {
    // A project's issue queries cover only the project itself, where the folder base gives empty
    // for all projects.
    return QueryOperations.singleton(project);
  }

  /**
   * A project shows among the pinned folders of a user who pinned it (entity ProjectPin).
   */
  public boolean isNotUnpinned(Entity user, Entity project) {
    return !(EntityOperations.equals(findPin(user, project), null));
  }

  public void setPinned(final Entity user, boolean pinned, final Entity project) {
    if (pinned) {
      // The creator gets the query for this user's pin of the project and the setup of a new one,
      // so pinning twice does not add a second pin.
      new DnqUtils.QueryingEntityCreator("ProjectPin") {
        public Iterable<Entity> query() {
          return QueryOperations.query(null, "ProjectPin", new And(new LinkEqual("user", user), new LinkEqual("project", project)));
        }

        public void created(Entity pin) {
          DirectedAssociationSemantics.setToOne(pin, "user", user);
          DirectedAssociationSemantics.setToOne(pin, "project", project);
        }
      }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    } else {
      Entity pin = findPin(user, project);
      // Unpinning a project that has no pin does nothing.
      if (!(EntityOperations.equals(pin, null))) {
        EntityOperations.remove(pin);
      }
    }
  }

  private static Entity findPin(Entity user, Entity project) {
    return QueryOperations.getFirst(QueryOperations.query(null, "ProjectPin", new And(new LinkEqual("user", user), new LinkEqual("project", project))));
  }

  /**
   * The project of the short name, in any letter case; null if none.
   */
  public static Entity findProject(String shortName) {
    if (shortName == null) {
      return null;
    }
    // A linear scan over all projects; the first short name that is equal when case is ignored
    // wins.
    for (Entity project : QueryOperations.queryGetAll(__ENTITY_TYPE__)) {
      if (shortName.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null))) {
        return project;
      }
    }
    return null;
  }

  /**
   * The project of the short name if the user may read it; null otherwise.
   */
  public static Entity findReadableProject(String shortName, Entity user) {
    Entity project = findProject(shortName);
    // A missing project and one the user may not read both give null, so callers cannot tell the
    // two apart.
    if (EntityOperations.equals(project, null) || !(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, __ENTITY_TYPE__)).isAccessible(Operation.READ, user, project))) {
      return null;
    }
    return project;
  }

  /**
   * Deletes the project with its issues and custom fields.
   */
  public static void deleteProject(Entity project) {
    // Issues go first, then the custom fields, then the project. Each set is copied into a list
    // before its entities are removed.
    for (Entity issue : Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("project", project))).toListSequence()) {
      EntityOperations.remove(issue);
    }
    for (Entity field : Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).toListSequence()) {
      EntityOperations.remove(field);
    }
    EntityOperations.remove(project);
  }
}
