package jetbrains.charisma.maintenance;

/**
 * A computation for a page took longer than it may.
 */
public class ProcessingTookTooLongException extends RuntimeException {

  public ProcessingTookTooLongException(String message) {
    super(message);
  }
}
