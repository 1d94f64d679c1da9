/*
 * HTTP status numbers used as ReorderResult message codes. FolderResource returns TEAPOT (418) for
 * read-only transactions.
 */
package jetbrains.charisma.restInternal;

public class MessageCodes {
  public static final int OK = 200;
  public static final int FORBIDDEN = 403;
  public static final int NOT_FOUND = 404;
  public static final int NOT_ACCEPTABLE = 406;
  public static final int TEAPOT = 418;
  public static final int INTERNAL_SERVER_ERROR = 500;

  private MessageCodes() {
  }
}
