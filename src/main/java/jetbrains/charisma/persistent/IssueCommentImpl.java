/*
 * Registers the class instance for "IssueComment" entities and builds deletion-constraint messages
 * for links that point at a user. When a comment's "author" or "updatedBy" link blocks a removal,
 * the violation describes the comments involved under a localized heading. Any other link gets the
 * default violation.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings({"RedundantIfStatement", "RedundantSuppression"})
public class IssueCommentImpl extends jetbrains.charisma.persistent.BaseCommentImpl {
  private static String __ENTITY_TYPE__ = "IssueComment";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  // The two branches differ only in their localization key; trunc is passed through so the comment
  // report can be shortened.
  @Override
  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> srcEntities, Entity tgtEntity, boolean trunc) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.comment_author_in", new Object[]{}), srcEntities, trunc);
            }
          }
          );
        }
      }
      ;
    }
    if ("updatedBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> srcEntities, Entity tgtEntity, boolean trunc) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.user_who_has_updated_comments_in", new Object[]{}), srcEntities, trunc);
            }
          }
          );
        }
      }
      ;
    }
    // Any link other than author or updatedBy gets a violation with no custom description.
    return new IncomingLinkViolation(linkName);
  }

}
