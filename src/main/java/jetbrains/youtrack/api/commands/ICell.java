package jetbrains.youtrack.api.commands;

/**
 * A token of a parsed command as the highlighting shows it: its type (2 a field, 3 an error) and its underline style.
 */
public interface ICell {

  int getType();

  String getUnderlineStyle();
}
