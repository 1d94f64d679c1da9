package jetbrains.youtrack.api.parser;

/**
 * The context of one completion: the evaluation context and the query being typed.
 */
public class LocalContext {
  private final IContext context;
  private final String query;

  public LocalContext(IContext context, String query) {
    this.context = context;
    this.query = query;
  }

  public IContext getContext() {
    return context;
  }

  public String getQuery() {
    return query;
  }
}
