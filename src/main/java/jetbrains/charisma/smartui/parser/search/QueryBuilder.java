/*
 * Collects values per field and renders them as one query string: each field in the order it was
 * first appended, followed by its distinct quoted values joined by commas. appendProject and
 * appendTag read the entity's "shortName" or "name" and pass it through append.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * Writes a query: the values appended for one field are alternatives ("project: A, B"), fields are joined.
 */
public class QueryBuilder {
  /**
   * A LinkedHashMap keeps fields in first-append order, so toQuery gives the same text for the
   * same sequence of calls.
   */
  private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

  public QueryBuilder() {
  }

  public QueryBuilder appendProject(Entity project) {
    return append("project", PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
  }

  public QueryBuilder appendTag(Entity tag) {
    return append("tag", PrimitiveAssociationSemantics.get(tag, "name", String.class, null));
  }

  public QueryBuilder append(String field, String value) {
    List<String> fieldValues = values.get(field);
    if (fieldValues == null) {
      fieldValues = new ArrayList<String>();
      values.put(field, fieldValues);
    }
    // Duplicates are checked after quoting, so appending the same value twice to one field lists
    // it once.
    String quoted = LiteralUtils.quote(value);
    if (!(fieldValues.contains(quoted))) {
      fieldValues.add(quoted);
    }
    return this;
  }

  public String toQuery() {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, List<String>> field : values.entrySet()) {
      // A space goes between fields but not before the first; an empty builder yields an empty
      // string.
      if (query.length() > 0) {
        query.append(' ');
      }
      query.append(field.getKey()).append(": ").append(String.join(", ", field.getValue()));
    }
    return query.toString();
  }
}
