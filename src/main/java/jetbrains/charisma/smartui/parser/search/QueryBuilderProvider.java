/*
 * Hands out a new, empty QueryBuilder on each call.
 */
package jetbrains.charisma.smartui.parser.search;

public class QueryBuilderProvider {
  public QueryBuilderProvider() {
  }

  public QueryBuilder createBuilder() {
    return new QueryBuilder();
  }
}
