package jetbrains.youtrack.api.commands;

import java.util.Locale;

/**
 * The commands every issue has besides its fields ("add Tag", "comment", "vote").
 */
public enum PredefinedCommandType {
  add,
  comment,
  vote,
  unvote;

  public String getName(Locale locale) {
    return name();
  }
}
