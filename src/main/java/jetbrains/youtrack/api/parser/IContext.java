package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

/**
 * The context a query is evaluated in: the folders it runs in and what they hold.
 */
public interface IContext {
  Iterable<Entity> getContextFolders();

  void setContextFolder(Iterable<Entity> contextFolders);

  /**
   * Keeps the keys of the trees whose values may be written alone in this context.
   */
  Iterable<PrefixIterableKey<?>> filterAloneValueKeys(Iterable<PrefixIterableKey<?>> keys);

  void pushEnclosingIssueFolder(Entity issueFolder);

  void popEnclosingIssueFolder(Entity issueFolder);

  boolean isEncloseByIssueFolder(Entity issueFolder);

  enum Activity {
    SEARCH,
    COMMAND
  }
}
