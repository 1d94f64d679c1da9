/*
 * Supplies a saved search's issues to OrderedIssuesProvider by parsing its stored query text and
 * running the result through a request builder, with permission filtering and sorting added only
 * when asked.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.RequestBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The issues a saved search finds, in the order of its query.
 */
public class SavedQueryOrderedIssuesProvider extends OrderedIssuesProvider<Entity> {
  public SavedQueryOrderedIssuesProvider(Entity savedQuery) {
    super(savedQuery);
  }

  @Override
  public Iterable<Entity> getIssues(@NotNull Entity loggedInUser, @NotNull IContext ctx, boolean securityAware, boolean sort) {
    // The saved search itself is passed as the parse scope, a one-element query, together with the
    // caller's context.
    IParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(issueFolder), getQuery(), ctx);
    // The logged-in user is given to the builder through me before secure and sort are added.
    RequestBuilder builder = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, ctx).me(loggedInUser);
    if (securityAware) {
      builder = builder.secure();
    }
    if (sort) {
      builder = builder.sort();
    }
    return builder.issues();
  }

  @Override
  public String getQuery() {
    // A saved search with no query property yields the empty text.
    return (String) PrimitiveAssociationSemantics.get(issueFolder, "query", String.class, "");
  }
}
