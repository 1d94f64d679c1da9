/*
 * Builds display text for a visibility restriction given as user groups plus individual users.
 * Groups are always listed first, sorted by name, and then users, sorted by login. An empty
 * restriction is shown as the localized all-users group name. The short form shows the first entry
 * plus a count of the rest, the full form joins every title, and getElementPresentation renders
 * one entry.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.charisma.persistence.security.UserGroupImpl;

public class VisibilityGroupsProvider {

  /**
   * Only the first entry is rendered and the others are just counted. For example, groups Dev and
   * QA plus user bob give "Dev +2", a single entry gives its own text alone, and nothing at all
   * gives the all-users group name.
   */
  public static String getVisibilityPresentation(Iterable<Entity> groups, Iterable<Entity> users) {
    String presentation = null;
    int count = 0;
    for (Entity entity : Sequence.fromIterable(QueryOperations.concat(QueryOperations.query(groups, "UserGroup", new SortByProperty(null, "name", true)), QueryOperations.query(users, "User", new SortByProperty(null, "login", true))))) {
      if (presentation == null) {
        presentation = getElementPresentation(entity);
      } else {
        count++;
      }
    }
    if (presentation == null) {
      return UserGroupImpl.getAllUsersGroupNameInLocale();
    }
    if (count == 0) {
      return presentation;
    }
    return presentation + " +" + count;
  }

  public static String getFullVisibilityPresentation(Iterable<Entity> groups, Iterable<Entity> users) {
    return IterableUtils.join(ListSequence.fromList(getVisibilityPresentationTitles(groups, users)), ", ");
  }

  /**
   * A group is shown by its name and a user as "full name (login)". An empty result gets the
   * all-users group name added, so the returned list is never empty.
   */
  public static List<String> getVisibilityPresentationTitles(Iterable<Entity> groups, Iterable<Entity> users) {
    List<String> result = Sequence.fromIterable(QueryOperations.query(groups, "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }).concat(Sequence.fromIterable(QueryOperations.query(users, "User", new SortByProperty(null, "login", true))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "fullName", String.class, null) + " (" + PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>") + ")";
      }
    })).toListSequence();
    if (result.size() == 0) {
      ListSequence.fromList(result).addElement(UserGroupImpl.getAllUsersGroupNameInLocale());
    }
    return result;
  }

  /**
   * Reads a group's name straight from its property with no default. Every other entity is treated
   * as a user and rendered in the ME_VISIBLE_NAME style.
   */
  public static String getElementPresentation(Entity userOrGroup) {
    if ("UserGroup".equals(userOrGroup.getType())) {
      return ((String) userOrGroup.getProperty("name"));
    }
    return UserFilterService.RenderStyle.ME_VISIBLE_NAME.render(userOrGroup);
  }
}
