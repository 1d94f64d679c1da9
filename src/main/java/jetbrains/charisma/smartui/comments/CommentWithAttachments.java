/*
 * Gives a four-slot tuple named accessors for an issue, a comment, its attachments and an Integer
 * size. Each named method forwards to the positional slot method: issue to 0, comment to 1,
 * attachments to 2, size to 3. The one-argument forms pass a value to that slot, and the
 * no-argument forms read it.
 */
package jetbrains.charisma.smartui.comments;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CommentWithAttachments extends MultiTuple._4<Entity, Entity, Iterable<Entity>, Integer> {

  public CommentWithAttachments() {
  }

  public CommentWithAttachments(Entity issue, Entity comment, Iterable<Entity> attachments, Integer size) {
    super(new Object[]{issue, comment, attachments, size});
  }

  public Entity issue(Entity value) {
    return super._0(value);
  }

  public Entity comment(Entity value) {
    return super._1(value);
  }

  public Iterable<Entity> attachments(Iterable<Entity> value) {
    return super._2(value);
  }

  public Integer size(Integer value) {
    return super._3(value);
  }

  public Entity issue() {
    return super._0();
  }

  public Entity comment() {
    return super._1();
  }

  public Iterable<Entity> attachments() {
    return super._2();
  }

  public Integer size() {
    return super._3();
  }

  /**
   * Copies the four slots from any tuple of the same shape through assign, then casts the result
   * back so calls can be chained on the named type.
   */
  public CommentWithAttachments assignFrom(Tuples._4<Entity, Entity, Iterable<Entity>, Integer> from) {
    return ((CommentWithAttachments) super.assign(from));
  }
}
