package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.smartui.content.UserTagsProvider;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Bean "watchFolderService": the tags a user may put issues in, for the tag menu.
 */
public class WatchFolderService implements UserTagsProvider {
  /**
   * The user's tags and the tags shared with him whose names start with the prefix (any letter case).
   */
  public Iterable<Entity> findTagsInPrefixTree(Entity user, final String prefix) {
    final String lowerPrefix = prefix == null ? "" : prefix.toLowerCase();
    return Sequence.fromIterable(IssueTagImpl.getTags(user)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "")).toLowerCase().startsWith(lowerPrefix);
      }
    }).toListSequence();
  }

  /**
   * The tags ordered by how many issues of the project they hold, most first (stable for equal counts).
   */
  public Iterable<Entity> sortByRelevance(final Entity project, Iterable<Entity> base, Entity user) {
    List<Entity> result = new ArrayList<Entity>(Sequence.fromIterable(base).toListSequence());
    Collections.sort(result, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        return Integer.compare(count(b), count(a));
      }

      private int count(Entity tag) {
        return QueryOperations.getSize(QueryOperations.query(AssociationSemantics.getToMany(tag, "issues"), "Issue", new LinkEqual("project", project)));
      }
    });
    return result;
  }
}
