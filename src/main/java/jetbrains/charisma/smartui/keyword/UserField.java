/*
 * Supplies the user values of the reporter field and registers the USER prefix tree those values
 * live in. fillValues fills that tree with every user, keyed by login and by full name.
 * getSpecialValues adds "me" for the current user. matches compares the issue's reporter entity
 * with the value's entity. The sidebar names the viewer's own reporter "me", and issues sort by
 * reporter login. The protected constructor and the package-level putUsers let other fields reuse
 * this filling with their own id and aliases.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

/**
 * "by: john" or "by: me": the reporter of the issue, named by login or full name. Its tree of users ("USER") holds
 * the users a query may name alone too ("#john").
 */
public class UserField extends QueryField implements IPrefixTreeCreator {
  /**
   * Key under which addPrefixTreeTo registers the tree, also returned by getTreeKey, so both refer
   * to the same tree.
   */
  public static final String USER = "USER";
  public static final String ME = "me";

  public UserField() {
    // "reporter" comes first and has SORT, so getSortName returns "reporter"; "by" carries
    // VISIBILITY.
    this("reporter", "Reporter", new FieldAlias("reporter", AliasFlag.SORT), new FieldAlias("by", AliasFlag.VISIBILITY));
  }

  protected UserField(String id, String presentation, FieldAlias... aliases) {
    super(id, presentation, aliases);
  }

  public int getOrdinal() {
    return 60;
  }

  public void addPrefixTreeTo(IPrefixTrees trees) {
    // Registers a new, empty PrefixTree under USER, with this field as its creator and with the
    // two given lookup locations.
    trees.putTree(USER, new PrefixTree(), TreeKeyLocation.MINOR, TreeKeyLocation.PRIMARY, this);
  }

  @Override
  public String getTreeKey() {
    return USER;
  }

  @Override
  public void fillValues(PrefixIterable tree, Entity user) {
    putUsers(this, tree);
  }

  /**
   * Puts every user into the tree as a value of the field, by login and by full name.
   */
  static void putUsers(QueryField field, PrefixIterable tree) {
    // Every user is added; no access check is made here or in isAccessible.
    for (Entity it : QueryOperations.queryGetAll("User")) {
      FieldValue<Entity> value = valueOf(field, it, null);
      tree.put(value.getName(), value);
      // Login is always used as a key, but the full name only when it is set.
      if (value.getDescription() != null) {
        tree.put(value.getDescription(), value);
      }
    }
  }

  @Override
  public Iterable<IFieldValue> getSpecialValues(Entity user) {
    // Without a user there is no "me" value. Otherwise "me" names the user's own entity, so "by:
    // me" matches that user's issues.
    return user == null ? Collections.<IFieldValue>emptyList() : Collections.<IFieldValue>singletonList(valueOf(this, user, ME));
  }

  private static FieldValue<Entity> valueOf(QueryField field, Entity user, String name) {
    // A given name (such as "me") replaces the login; the full name is always the description.
    return new FieldValue<Entity>(field, user, name != null ? name : PrimitiveAssociationSemantics.get(user, "login", String.class, null), PrimitiveAssociationSemantics.get(user, "fullName", String.class, null), null);
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), value.getFieldValue());
  }

  @Override
  public Iterable<IFieldValue> getIssueValues(Entity issue, Entity me, boolean useMeValue) {
    Entity reporter = AssociationSemantics.getToOne(issue, "reporter");
    if (reporter == null) {
      return Collections.emptyList();
    }
    // With useMeValue on and the reporter being the viewer, the value is named "me" instead of by
    // login; for other reporters it is named by login.
    return Collections.<IFieldValue>singletonList(valueOf(this, reporter, useMeValue && EntityOperations.equals(reporter, me) ? ME : null));
  }

  @Override
  public Comparable getSortKey(Entity issue) {
    // Sorts by reporter login, not by full name.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, null);
  }

  @Override
  public boolean isFilterGroup() {
    return true;
  }
}
