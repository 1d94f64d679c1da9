/*
 * newRequestBuilder wraps a parse result and a context in a Request. Callers set the user,
 * security and sorting with chained calls, then call issues(), which runs the query and applies
 * those settings. The flags only take effect if they are set before issues() is called.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.RequestBuilder;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

/**
 * Runs parsed queries: the issues found for a user, with his permissions applied if secured, in the order of the
 * query's sort (or of the default sort), else by relevance when words are searched.
 */
public class RequestBuilderFactory {
  public RequestBuilderFactory() {
  }

  public RequestBuilder newRequestBuilder(IParseResult parseResult, IContext context) {
    // The parse result must be a ParseResult; any other IParseResult fails this cast.
    return new Request((ParseResult) parseResult, context);
  }

  private static class Request implements RequestBuilder {
    private final ParseResult parseResult;
    private final IContext context;
    /**
     * Stays null unless me() is called; it is passed as is to both the query and the permission
     * filter.
     */
    private Entity user;
    private boolean secure;
    private boolean sort;

    private Request(ParseResult parseResult, IContext context) {
      this.parseResult = parseResult;
      this.context = context;
    }

    public RequestBuilder me(Entity user) {
      this.user = user;
      return this;
    }

    public RequestBuilder secure() {
      secure = true;
      return this;
    }

    public RequestBuilder sort() {
      sort = true;
      return this;
    }

    public Iterable<Entity> issues() {
      // The query runs first, and the permission filter wraps its result only when secure() was
      // called.
      Iterable<Entity> issues = parseResult.getIssues(context, user);
      if (secure) {
        issues = ((Permissions) ServiceLocator.getBean("permissions")).apply(user, issues);
      }
      final List<String> terms = parseResult.getTextTerms();
      // The sort flag takes precedence: when it is set, the query's field sorts are used and text
      // relevance is ignored.
      if (sort) {
        ParseResultUtil util = (ParseResultUtil) ServiceLocator.getBean("parseResultUtil");
        return util.sort(issues, util.getFieldSorts(parseResult), context);
      }
      // With no text terms, the issues are returned as they came, without being copied or
      // reordered.
      if (terms.isEmpty()) {
        return issues;
      }
      final TextIndexManagerCompat index = (TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager");
      // The issues are copied into a list because Collections.sort needs one, which walks the
      // whole result.
      List<Entity> result = new ArrayList<Entity>();
      for (Entity issue : issues) {
        result.add(issue);
      }
      // Highest score first, because of reversed(); for example, scores 3, 7, 5 come out as 7, 5,
      // 3. Collections.sort is stable, so equal scores keep their incoming order.
      Collections.sort(result, Comparator.comparingInt((Entity issue) -> index.score(issue, terms)).reversed());
      return result;
    }
  }
}
