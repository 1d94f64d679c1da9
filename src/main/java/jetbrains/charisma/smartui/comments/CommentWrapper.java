/*
 * Holds one comment entity for an issue and, when that comment is missing or deleted, replaces it
 * with the current user's draft comment for the issue. Getters read the held comment and fall back
 * to defaults when it is null: empty text, the user's markdown preference, or an empty query. The
 * text, markdown and visibility setters call reattach before writing, so a write always lands on a
 * live entity. Attachment and report calls pass the entity to the persistent BaseComment or
 * DraftComment implementation as their last argument.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CommentWrapper {
  /**
   * May be null until reattach or a setter creates a draft, and may point at a removed entity.
   */
  public Entity comment;
  private Entity issue;

  public CommentWrapper(Entity comment, Entity issue) {
    this.comment = comment;
    this.issue = issue;
  }

  public Entity getIssue() {
    return this.issue;
  }

  private void createDraft() {
    // Always overwrites the held comment with whatever draft getCommentDraft returns for this
    // issue and the current user, looked up through the "currentUser" bean.
    this.comment = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getCommentDraft(this.issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public CommentWrapper reattach() {
    Entity comment = getComment();
    // A draft is created for a null comment as well as a removed one.
    if (EntityOperations.equals(comment, null) || EntityOperations.isRemoved(comment)) {
      createDraft();
    }
    return this;
  }

  public CommentWrapper reattachDraftCommentIfExists() {
    Entity comment = getComment();
    // Unlike reattach, a null comment stays null here; only a held comment that has been removed
    // is swapped for the draft.
    if (!(EntityOperations.equals(comment, null)) && EntityOperations.isRemoved(comment)) {
      createDraft();
    }
    return this;
  }

  public void setComment(Entity comment) {
    this.comment = comment;
  }

  public Entity getComment() {
    return this.comment;
  }

  public void report() {
    // Non-draft comments are ignored, so calling report on a published comment does nothing.
    if (isDraftComment()) {
      ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(comment, "DraftComment"), "DraftComment")).report(DnqUtils.cast(comment, "DraftComment"));
    }
  }

  /**
   * These attachment calls do not reattach first and act on whatever comment is currently held.
   */
  public void addAttachment(Entity attachment) {
    ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).addAttachment(attachment, comment);
  }

  public void removeAttachment(Entity attachment) {
    ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).removeAttachment(attachment, comment);
  }

  public Iterable<Entity> getAttachments() {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getAttachments(comment);
  }

  public Iterable<Entity> getAttachmentsUnsorted() {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getAttachmentsUnsorted(comment);
  }

  public boolean hasAttachments() {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).hasAttachments(comment);
  }

  public boolean isDraftComment() {
    return DnqUtils._instanceOf(comment, "DraftComment");
  }

  public String getText() {
    // A null comment yields "" rather than null.
    return (!(EntityOperations.equals(comment, null)) ? PrimitiveAssociationSemantics.getBlobAsString(comment, "text") : "");
  }

  public void setText(String value) {
    // Writing empty or null text with no comment is a no-op, so clearing an editor does not create
    // a draft; setText("hi") with a null comment creates the draft and then stores "hi".
    if (EntityOperations.equals(comment, null) && isEmpty(value)) {
      return;
    }
    this.reattach();
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(comment, "text", value);
  }

  public boolean getUsesMarkdown() {
    // With no comment, the current user's markdown preference is returned, so a new editor starts
    // in that mode.
    return (!(EntityOperations.equals(comment, null)) ? (Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null) : ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).shouldUseMarkdown(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
  }

  public void setUsesMarkdown(boolean value) {
    // Only false on a null comment is skipped; true reattaches, creating a draft if needed, before
    // storing.
    if (EntityOperations.equals(comment, null) && value == false) {
      return;
    }
    this.reattach();
    PrimitiveAssociationSemantics.set(comment, "usesMarkdown", value, Boolean.class);
  }

  public Iterable<Entity> getGroupsAndUsers() {
    // Groups come first, then users; with no comment an empty UserGroup query is returned.
    return (!(EntityOperations.equals(comment, null)) ? QueryOperations.concat(AssociationSemantics.<Entity>getToMany(comment, "permittedGroup"), AssociationSemantics.<Entity>getToMany(comment, "permittedUser")) : QueryOperations.empty("UserGroup"));
  }

  public void setGroupsAndUsers(Iterable<Entity> value) {
    // Reattaches unconditionally, so even an empty selection creates a draft.
    this.reattach();
    ArrayList<Entity> groups = new ArrayList<Entity>();
    ArrayList<Entity> users = new ArrayList<Entity>();
    for (Entity entity : Sequence.fromIterable(value)) {
      // Entities of type "UserGroup" are treated as groups and every other type as a user.
      if ("UserGroup".equals(entity.getType())) {
        groups.add(entity);
      } else {
        users.add(entity);
      }
    }
    ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).setPermitted(groups, users, comment);
  }

  /**
   * Whitespace-only strings count as non-empty.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
