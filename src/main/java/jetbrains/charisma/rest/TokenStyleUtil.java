/*
 * Maps a command cell type or a parser suggestion type to a style class name, returning null for
 * any type that has no style.
 */
package jetbrains.charisma.rest;

import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.parser.SuggestionType;

public class TokenStyleUtil {
  public static String getStyle(ICell cell) {
    // Only cell types 2 and 3 get a style; every other type falls through to null.
    switch (cell.getType()) {
      case 2:
        return "field";
      case 3:
        return "error";
    }
    return null;
  }

  public static String getStyle(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    int type = item.getSuggestionType();
    // Category names get keyword, category values and command types both get field, and errors get
    // error.
    if (type == SuggestionType.CATEGORY_NAME.type) {
      return "keyword";
    }
    if (type == SuggestionType.CATEGORY_VALUE.type) {
      return "field";
    }
    if (type == SuggestionType.COMMAND_TYPE.type) {
      return "field";
    }
    if (type == SuggestionType.ERROR.type) {
      return "error";
    }
    return null;
  }

}
