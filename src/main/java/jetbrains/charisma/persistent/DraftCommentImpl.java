package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A comment a user is writing to an issue (one per user and issue, link "draftComments" of the user); reporting
 * it makes the issue's comment.
 */
public class DraftCommentImpl extends BaseCommentImpl {
  private static String __ENTITY_TYPE__ = "DraftComment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The user's draft of a comment to the issue, made if there is none.
   */
  public static Entity getOrCreate(Entity user, Entity issue) {
    Entity draft = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "draftComments"), __ENTITY_TYPE__, new LinkEqual("issue", issue)));
    if (EntityOperations.equals(draft, null)) {
      draft = ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
      DirectedAssociationSemantics.setToOne(draft, "issue", issue);
      UndirectedAssociationSemantics.setManyToOne(user, "draftComments", "owner", draft);
    }
    return draft;
  }

  /**
   * Makes the issue's comment of the draft (text, markup, visibility and attachments), by the draft's owner,
   * and deletes the draft. Returns the comment.
   */
  public Entity report(Entity draft) {
    Entity issue = getIssue(draft);
    Entity author = AssociationSemantics.getToOne(draft, "owner");
    Entity comment = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, "IssueComment"))._constructor(author, "IssueComment");
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(comment, "text", getText(draft));
    PrimitiveAssociationSemantics.set(comment, "usesMarkdown", (Boolean) PrimitiveAssociationSemantics.get(draft, "usesMarkdown", Boolean.class, null), Boolean.class);
    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).setPermitted(Sequence.fromIterable(AssociationSemantics.getToMany(draft, "permittedGroup")).toListSequence(), Sequence.fromIterable(AssociationSemantics.getToMany(draft, "permittedUser")).toListSequence(), comment);
    for (Entity attachment : Sequence.fromIterable(getAttachmentsUnsorted(draft)).toListSequence()) {
      DirectedAssociationSemantics.createToMany(comment, "attachments", attachment);
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setDraft(false, attachment);
    }
    AggregationAssociationSemantics.createOneToMany(issue, "comments", "issue", comment);
    EntityOperations.remove(draft);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).updateCommentsCount(issue);
    return comment;
  }
}
