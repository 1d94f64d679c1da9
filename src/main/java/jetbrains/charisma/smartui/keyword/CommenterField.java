package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * "commenter: john" or "commenter: me": the issues the user commented (a comment not deleted). Its users are found
 * per query, as the reporter's are.
 */
public class CommenterField extends UserField {
  public CommenterField() {
    super("commenter", "Commenter", new FieldAlias("commenter"));
  }

  /**
   * This field has no prefix-tree key.
   */
  @Override
  public String getTreeKey() {
    return null;
  }

  /**
   * True if any comment of the issue has the queried user as its author. An issue with no comments
   * never matches.
   */
  @Override
  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "author"), value.getFieldValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Not a filter group.
   */
  @Override
  public boolean isFilterGroup() {
    return false;
  }
}
