package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * A parsed search query.
 */
public interface IParseResult {
  String getInputQuery();

  /**
   * The issues of the query's folders that the query finds (not sorted, permissions not applied).
   */
  Iterable<Entity> getIssues(IContext context, Entity user);

  boolean matchesIssue(Entity issue, IContext context, Entity user);

  Iterable<? extends ParseError> getParseErrors(IContext context, Entity user);

  /**
   * The words searched in the text field (all the searched words if the field is null).
   */
  Iterable<String> getTextSearch(IField field);

  /**
   * The issues whose look-alikes the query searches with the field ("similar to").
   */
  Iterable<IFieldValue> getLooksLikeSearch(IField field);
}
