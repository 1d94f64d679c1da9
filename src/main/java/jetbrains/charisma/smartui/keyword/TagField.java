/*
 * Offers the issue tags the user may read as values of the field and matches issues that carry the
 * tag. fillValues checks READ access per tag through WatchFolderImpl, so the values it fills
 * depend on the user. getTreeKey is not overridden, so these values are made per query rather than
 * kept in a shared tree. getAloneLocation lets a tag be written alone. The sidebar lists only the
 * issue's readable tags.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.TreeKeyLocation;
import jetbrains.youtrack.core.security.Operation;

/**
 * "tag: {to do}" or "#Star": the issue has the tag; only the tags the user may read are named.
 */
public class TagField extends QueryField {
  public TagField() {
    // The alias has VISIBILITY but not SORT, and getSortKey is not overridden, so no sort key
    // comes from tags.
    super("tag", "Tag", new FieldAlias("tag", AliasFlag.VISIBILITY));
  }

  @Override
  public void fillValues(PrefixIterable tree, Entity user) {
    for (Entity tag : QueryOperations.queryGetAll("IssueTag")) {
      // Unreadable tags are dropped while filling, unlike ProjectField, which filters later;
      // isAccessible keeps its default of true.
      if (isReadable(tag, user)) {
        FieldValue<Entity> value = valueOf(tag);
        tree.put(value.getName(), value);
      }
    }
  }

  private static boolean isReadable(Entity tag, Entity user) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isAccessible(Operation.READ, user, tag);
  }

  private FieldValue<Entity> valueOf(Entity tag) {
    // Only the name identifies a tag value: there is no description and no matching project.
    return new FieldValue<Entity>(this, tag, PrimitiveAssociationSemantics.get(tag, "name", String.class, null), null, null);
  }

  @Override
  public TreeKeyLocation getAloneLocation() {
    // A non-null location allows "#tag"; MINOR is the lookup position the parser gives it.
    return TreeKeyLocation.MINOR;
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    // An issue matches when the value's tag is among its tags.
    return QueryOperations.contains(AssociationSemantics.getToMany(issue, "tags"), (Entity) value.getFieldValue());
  }

  @Override
  public Iterable<IFieldValue> getIssueValues(Entity issue, Entity me, boolean useMeValue) {
    List<IFieldValue> result = new ArrayList<IFieldValue>();
    for (Entity tag : AssociationSemantics.getToMany(issue, "tags")) {
      // The same READ check is applied to "me", so the sidebar hides tags on the issue that the
      // viewer cannot read.
      if (isReadable(tag, me)) {
        result.add(valueOf(tag));
      }
    }
    return result;
  }

  @Override
  public boolean isFilterGroup() {
    return true;
  }
}
