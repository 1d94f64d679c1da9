package jetbrains.charisma.errors;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * The message of the innermost cause that has one, or the name of the exception; null without an exception.
   */
  public static String getMessage(Throwable throwable) {
    String message = null;
    for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (t.getMessage() != null) {
        message = t.getMessage();
      }
    }
    return message != null || throwable == null ? message : throwable.getClass().getName();
  }

  // empty without an exception (an error page opened directly)
  public static String stackTraceToString(Throwable throwable) {
    StringWriter writer = new StringWriter();
    if (throwable != null) {
      throwable.printStackTrace(new PrintWriter(writer));
    }
    return writer.toString();
  }
}
