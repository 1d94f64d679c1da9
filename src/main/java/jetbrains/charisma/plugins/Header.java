package jetbrains.charisma.plugins;

/**
 * Supplies a piece of content as a string.
 */
public interface Header {
  String getContent();
}
