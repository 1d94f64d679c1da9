/*
 * Serves three REST endpoints for the search box: suggestions for a query at a caret position,
 * style ranges for underlining the query, and both together. Each endpoint checks login, turns the
 * wfId values into issue folder entities, and passes them with the query to the parser bean. The
 * current user's recent searches are appended after the parser's suggestions. The private helpers
 * give defaults for a missing query, caret and limit, so requests may omit them.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.RecentSearchesContainer;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

@Path("/search")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class SearchResource implements Resource {
  public SearchResource() {
  }

  @GET
  @Path("/suggest")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbSuggest get_Suggest(@QueryParam("wfId") Set<String> wfId, @QueryParam("query") String query, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();

    // The folders set the scope for the parser. Unknown ids are dropped, and an absent or empty
    // wfId gives an empty folder query.
    Iterable<Entity> folders = getFolders(wfId);
    return getSuggests(query, caret, optionsLimit, folders);

  }

  @GET
  @Path("/underline")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbStyledUnderline get_Underline(@QueryParam("wfId") Set<String> wfId, @QueryParam("query") String query) {
    IsLoggedInSecurityConstraint.check();

    Iterable<Entity> folders = getFolders(wfId);
    return getUnderline(query, folders);
  }

  @GET
  @Path("/underlineAndSuggest")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JaxbStyledUnderlineAndSuggest get_UnderlineAndSuggest(@QueryParam("wfId") Set<String> wfId, @QueryParam("query") String query, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();

    Iterable<Entity> folders = getFolders(wfId);
    // The folder set is resolved once and shared by the underline and the suggestions, which both
    // use the same query.
    return new JaxbStyledUnderlineAndSuggest(getUnderline(query, folders), getSuggests(query, caret, optionsLimit, folders));
  }

  private JaxbSuggest getSuggests(String query, Integer caret, Integer optionsLimit, Iterable<Entity> folder) {
    // A null query becomes empty, and a null caret becomes the end of the query. For example,
    // query 'abc' with no caret gives caret 3.
    query = (query == null ? "" : query);
    caret = (caret == null ? query.length() : caret.intValue());
    // JaxbSuggest receives the defaulted query and caret, so the response echoes the values the
    // suggestions were computed for.
    return new JaxbSuggest(query, caret, getSuggestsItems(query, caret, optionsLimit, folder));
  }

  private Iterable<SuggestItem> getSuggestsItems(String query, Integer caret, Integer optionsLimit, Iterable<Entity> folders) {
    // Repeats the null defaults so the helper works without getSuggests; when called from
    // getSuggests they change nothing.
    query = (query == null ? "" : query);
    caret = (caret == null ? query.length() : caret.intValue());
    // The limit defaults to 15 when it is missing, zero or negative. For example, optionsLimit 0
    // gives 15, and 5 stays 5. The same limit goes to both the recent-search lookup and the
    // parser.
    optionsLimit = (optionsLimit == null || optionsLimit < 1 ? 15 : optionsLimit);

    Iterable<SuggestItem> recentSuggestionsItems = ((RecentSearchesContainer) ServiceLocator.getBean("recentSearchesContainer")).suggestRecentQueries(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), query, optionsLimit);
    // Parser suggestions come first and recent searches follow them. A new Context is created for
    // each call.
    Iterable<SuggestItem> suggestItems = Sequence.fromIterable(((Parser) ServiceLocator.getBean("parser")).suggest(folders, query, new Context(), caret, optionsLimit)).concat(Sequence.fromIterable(recentSuggestionsItems));

    return suggestItems;
  }

  private JaxbStyledUnderline getUnderline(String query, Iterable<Entity> folders) {
    query = (query == null ? "" : query);
    // Style ranges are computed over the whole query; no caret is involved here.
    Iterable<StyleRange> ranges = ((Parser) ServiceLocator.getBean("parser")).getStyleRanges(folders, query, new Context());

    return new JaxbStyledUnderline(query, ranges);
  }

  private Iterable<Entity> getFolders(@Nullable Set<String> ids) {
    int size;
    // The size is read only when ids is non-null. A null or empty set falls through to the empty
    // IssueFolder query.
    if (ids != null && (size = SetSequence.fromSet(ids).count()) != 0) {
      // The HashSet is sized to the id count and keeps each found folder entity at most once.
      Set<Entity> result = new HashSet<Entity>(size);
      for (String id : SetSequence.fromSet(ids)) {
        Entity found = IssueFolderUtil.findById(id);
        // Ids that match no folder are skipped without error, so a request with only unknown ids
        // gets an empty set.
        if (!(EntityOperations.equals(found, null))) {
          result.add(found);
        }
      }
      return result;
    } else {
      return QueryOperations.empty("IssueFolder");
    }
  }
}
