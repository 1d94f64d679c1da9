/*
 * Maps each field named in a parsed query to the values the query gives it. The map is rebuilt
 * from the parse result on construction and on each reset().
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * The sidebar options the query checks: the values it names, by field.
 */
public class CheckedOptions {
  private final IParseResult parseResult;
  private final Map<IField, List<IFieldValue>> checked = new HashMap<IField, List<IFieldValue>>();

  public CheckedOptions(IParseResult parseResult) {
    this.parseResult = parseResult;
    reset();
  }

  /**
   * Clears the map and copies the parse result's field values into it. The cast requires the parse
   * result to be a ParseResult.
   */
  public void reset() {
    checked.clear();
    for (Map.Entry<QueryField, List<IFieldValue>> entry : ((ParseResult) parseResult).getFieldValues().entrySet()) {
      checked.put(entry.getKey(), entry.getValue());
    }
  }
}
