/*
 * Holds a parsed query: its terms, which are ANDed together; the parsed sort fields; the character
 * range of the sort clause; and the errors. getIssues lazily collects the issues of the folders.
 * The folders can be projects, tags or saved searches, and a saved search is run by parsing its
 * own query again. The collected issues that are neither deleted nor drafts are then filtered by
 * one predicate per term. FieldNode, TextNode and GroupNode build those predicates. The same terms
 * feed the text words and field values used by the sidebar, text relevance and "similar to"
 * searches. withSorts rewrites the query text with a new sort clause.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.charisma.smartui.keyword.TextField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

/**
 * A parsed query: the terms (all must hold), the sort clause, the errors; finds the issues of its folders.
 */
public class ParseResult implements IParseResult {
  private final String query;
  private final Iterable<Entity> folders;
  /**
   * Top-level terms; an issue must satisfy each of them.
   */
  final List<Node> terms = new ArrayList<Node>();
  final List<FieldSort> sorts = new ArrayList<FieldSort>();
  /**
   * Start and end of the sort clause in the query text, -1 when there is none; withSorts cuts this
   * range out.
   */
  int sortStart = -1;
  int sortEnd = -1;
  final List<ParseError> errors = new ArrayList<ParseError>();

  ParseResult(String query, Iterable<Entity> folders) {
    this.query = query;
    this.folders = folders;
  }

  public String getInputQuery() {
    return query;
  }

  public Iterable<Entity> getFolders() {
    return folders;
  }

  /**
   * Each returned Iterable runs the search on its first iteration and reuses that result
   * afterwards. A separate getIssues call gives a new Iterable that searches again.
   */
  public Iterable<Entity> getIssues(final IContext context, final Entity user) {
    return new Iterable<Entity>() {
      private List<Entity> found;

      public Iterator<Entity> iterator() {
        if (found == null) {
          found = find(context, user);
        }
        return found.iterator();
      }
    };
  }

  private List<Entity> find(IContext context, Entity user) {
    List<Predicate<Entity>> matchers = new ArrayList<Predicate<Entity>>();
    for (Node term : terms) {
      // The predicates are built once per search, before the loop over the folder issues.
      matchers.add(term.matcher(context, user));
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity issue : getFolderIssues(context, user)) {
      if (isSearchable(issue) && all(matchers, issue)) {
        result.add(issue);
      }
    }
    return result;
  }

  /**
   * Stops at the first predicate that fails. With no terms the list is empty and every searchable
   * folder issue matches.
   */
  private static boolean all(List<Predicate<Entity>> matchers, Entity issue) {
    for (Predicate<Entity> matcher : matchers) {
      if (!(matcher.test(issue))) {
        return false;
      }
    }
    return true;
  }

  /**
   * A missing deleted flag counts as not deleted; drafts are excluded either way.
   */
  private static boolean isSearchable(Entity issue) {
    return !(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null))) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue));
  }

  /**
   * The issues of the folders: of a project, with a tag, found by a saved search; all issues without a folder
   * (or in a hidden saved search, which only keeps the order of a query).
   */
  private Iterable<Entity> getFolderIssues(IContext context, Entity user) {
    // No folders, or an empty folder list, means the search runs over all issues.
    if (folders == null || QueryOperations.getFirst(folders) == null) {
      return QueryOperations.queryGetAll("Issue");
    }
    // The linked set drops issues that appear in more than one folder and keeps the order in which
    // they were first met.
    Set<Entity> result = new LinkedHashSet<Entity>();
    for (Entity folder : folders) {
      if (DnqUtils._instanceOf(folder, "Project")) {
        addAll(result, QueryOperations.query(null, "Issue", new LinkEqual("project", folder)));
      } else if (DnqUtils._instanceOf(folder, "IssueTag")) {
        addAll(result, AssociationSemantics.getToMany(folder, "issues"));
      } else if (DnqUtils._instanceOf(folder, "SavedQuery")) {
        // A hidden saved search returns all issues at once, ignoring the issues collected so far
        // and any folders after it.
        if (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(folder, "hidden", Boolean.class, null))) {
          return QueryOperations.queryGetAll("Issue");
        }
        // A saved search that already encloses the current search is skipped, so a search that
        // refers back to itself does not recurse. The pop in finally keeps the folder stack
        // balanced even when parsing or searching throws.
        if (!(context.isEncloseByIssueFolder(folder))) {
          context.pushEnclosingIssueFolder(folder);
          try {
            String savedQuery = PrimitiveAssociationSemantics.get(folder, "query", String.class, null);
            // The nested search applies its own terms and folders; its issues only form the
            // candidates that this query's terms filter.
            addAll(result, ((Parser) ServiceLocator.getBean("parser")).parse(null, savedQuery, context).getIssues(context, user));
          } finally {
            context.popEnclosingIssueFolder(folder);
          }
        }
      }
    }
    return result;
  }

  private static void addAll(Set<Entity> result, Iterable<Entity> issues) {
    for (Entity issue : issues) {
      result.add(issue);
    }
  }

  /**
   * Runs the whole search and then checks whether the issue is in the result.
   */
  public boolean matchesIssue(Entity issue, IContext context, Entity user) {
    return QueryOperations.contains(getIssues(context, user), issue);
  }

  public Iterable<? extends ParseError> getParseErrors(IContext context, Entity user) {
    return errors;
  }

  public Iterable<String> getTextSearch(IField field) {
    List<String> result = new ArrayList<String>();
    for (Node term : terms) {
      term.collectText(field, result);
    }
    return result;
  }

  /**
   * Returns the values the query names for that field, or an empty list.
   */
  public Iterable<IFieldValue> getLooksLikeSearch(IField field) {
    List<IFieldValue> values = getFieldValues().get(field);
    return values == null ? Collections.<IFieldValue>emptyList() : values;
  }

  /**
   * The values the query names, by field.
   */
  public Map<QueryField, List<IFieldValue>> getFieldValues() {
    // The linked map keeps fields in the order the terms first name them; values of a field named
    // twice are merged into one list.
    Map<QueryField, List<IFieldValue>> result = new LinkedHashMap<QueryField, List<IFieldValue>>();
    for (Node term : terms) {
      term.collectValues(result);
    }
    return result;
  }

  /**
   * The index terms of the searched words (relevance).
   */
  public List<String> getTextTerms() {
    List<String> result = new ArrayList<String>();
    for (String word : getTextSearch(null)) {
      // Each searched word is split into the text index's terms.
      result.addAll(TextIndexManagerCompat.terms(word));
    }
    return result;
  }

  public List<FieldSort> getSorts() {
    return sorts;
  }

  public boolean hasSort() {
    return sortStart >= 0;
  }

  /**
   * The query with another sort clause (none for no sorts).
   */
  public String withSorts(Iterable<FieldSort> newSorts) {
    // Example: "#Bug sort by: votes" with the range 5 to 19 leaves "#Bug". New sorts [created asc]
    // then give "#Bug sort by: created asc". A further sort is joined with ", ", and an empty
    // remainder starts with "sort by: ".
    String rest = hasSort() ? query.substring(0, sortStart) + query.substring(sortEnd) : query;
    StringBuilder result = new StringBuilder(rest.trim());
    String separator = " sort by: ";
    for (FieldSort sort : newSorts) {
      // A sort name that is empty or holds whitespace or a query symbol goes in braces, e.g. {fix
      // versions}; the direction string carries its own leading space.
      result.append(result.length() == 0 ? separator.trim() + " " : separator).append(LiteralUtils.quote(sort.getField().getSortName())).append(sort.getSortDirectionString());
      separator = ", ";
    }
    return result.toString();
  }

  /**
   * A term of the query.
   */
  abstract static class Node {
    /**
     * Builds the predicate one issue must satisfy for this term.
     */
    abstract Predicate<Entity> matcher(IContext context, Entity user);

    /**
     * By default a term adds no text words and no field values.
     */
    void collectText(IField field, List<String> words) {
    }

    void collectValues(Map<QueryField, List<IFieldValue>> values) {
    }
  }

  /**
   * "field: a, b", "#a": the field has one of the values (no value: a term in error, which finds nothing).
   */
  static class FieldNode extends Node {
    private final QueryField field;
    private final List<IFieldValue> values;

    FieldNode(QueryField field, List<IFieldValue> values) {
      this.field = field;
      this.values = values;
    }

    Predicate<Entity> matcher(IContext context, Entity user) {
      // Starts from false and ORs in one predicate per value, so a node without values matches no
      // issue.
      Predicate<Entity> result = issue -> false;
      for (IFieldValue value : values) {
        result = result.or(field.matcher(value, context, user));
      }
      return result;
    }

    void collectText(IField field, List<String> words) {
      // Words are added only for text fields, and only when the requested field is null or equals
      // this node's field.
      if (this.field instanceof TextField && (field == null || field.equals(this.field))) {
        for (IFieldValue value : values) {
          words.add(value.getName());
        }
      }
    }

    void collectValues(Map<QueryField, List<IFieldValue>> result) {
      // A node without a field contributes no values.
      if (field == null) {
        return;
      }
      List<IFieldValue> fieldValues = result.get(field);
      if (fieldValues == null) {
        fieldValues = new ArrayList<IFieldValue>();
        result.put(field, fieldValues);
      }
      fieldValues.addAll(values);
    }
  }

  /**
   * Free words: all are in the summary, the description or the comments.
   */
  static class TextNode extends Node {
    private final String words;

    TextNode(String words) {
      this.words = words;
    }

    Predicate<Entity> matcher(IContext context, Entity user) {
      // When the words yield no index terms, the node matches every issue.
      List<String> terms = TextIndexManagerCompat.terms(words);
      return terms.isEmpty() ? issue -> true : TextField.matcher(null, terms);
    }

    /**
     * The raw words are added whatever field is requested.
     */
    void collectText(IField field, List<String> result) {
      result.add(words);
    }
  }

  /**
   * "( ... )": all terms hold.
   */
  static class GroupNode extends Node {
    private final List<Node> terms;

    GroupNode(List<Node> terms) {
      this.terms = terms;
    }

    Predicate<Entity> matcher(IContext context, Entity user) {
      // Starts from true and ANDs each inner term, so an empty group matches every issue.
      Predicate<Entity> result = issue -> true;
      for (Node term : terms) {
        result = result.and(term.matcher(context, user));
      }
      return result;
    }

    void collectText(IField field, List<String> words) {
      for (Node term : terms) {
        term.collectText(field, words);
      }
    }

    void collectValues(Map<QueryField, List<IFieldValue>> values) {
      for (Node term : terms) {
        term.collectValues(values);
      }
    }
  }

  /**
   * A parse error carrying only its message text.
   */
  static class SearchParseError implements ParseError {
    private final String message;

    SearchParseError(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
