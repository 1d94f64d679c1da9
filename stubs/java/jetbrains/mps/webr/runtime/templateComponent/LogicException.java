// Stand-in for the webr page framework: an error of the application's logic whose message is shown to the user.
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }
}
