/*
 * Static helpers that turn sidebar folders (projects, saved queries and tags) into identifiers,
 * display names, page titles, URLs and search queries. Folder kinds are told apart by entity type
 * checks against "Project", "SavedQuery" and "IssueTag". getIssueFolders collects a user's folders
 * from three sidebar settings objects. The query helpers fold projects into a query builder and
 * AND the result with a report query. Null and empty strings count as absent throughout.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.smartui.parser.search.LiteralUtils;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class SpecialFolders {
  /**
   * The union order is pinned projects, pinned tags, pinned saved queries that are not hidden,
   * then unpinned projects. One ProjectsSidebarSettings result serves both the pinned and the
   * unpinned parts.
   */
  public static Iterable<Entity> getIssueFolders(final Entity user) {
    Folders projects = new ProjectsSidebarSettings(user).getFolders();
    return QueryOperations.union(QueryOperations.union(QueryOperations.union(projects.getPinned(), new TagsSidebarSettings(user).getFolders().getPinned()), ListSequence.fromList(new SavedQuerySidebarSettings(user, true).getFolders().getPinned()).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(SpecialFolders.isHidden(it));
      }
    })), projects.getUnpinned());
  }

  /**
   * Projects map to their short name. Saved queries map to "$s$-" plus getFolderId, and tags to
   * "$t$-" plus getFolderId; for example, a tag named "bugs" with local id 7 gives "$t$-bugs-7". A
   * null folder or any other type gives null.
   */
  public static String getFqFolderId(final Entity folder) {
    if (EntityOperations.equals(folder, null)) {
      return null;
    }

    if (DnqUtils._instanceOf(folder, "Project")) {
      return PrimitiveAssociationSemantics.<String>get(DnqUtils.<Entity>cast(folder, "Project"), "shortName", String.class, null);
    }

    // The WatchFolder view is taken once here because both the saved-query branch and the tag
    // branch pass it to getFolderId.
    Entity wFolder = DnqUtils.as(folder, "WatchFolder");
    if (DnqUtils._instanceOf(folder, "SavedQuery")) {
      return "$s$-" + getFolderId(wFolder);
    }

    if (DnqUtils._instanceOf(folder, "IssueTag")) {
      return "$t$-" + getFolderId(wFolder);
    }
    return null;
  }

  /**
   * The null and removed checks run first, so the customOrder blob is read only from a live
   * entity.
   */
  public static boolean hasCustomOrder(final Entity watchFolder) {
    return !(EntityOperations.equals(watchFolder, null)) && !(EntityOperations.isRemoved(watchFolder)) && PrimitiveAssociationSemantics.getBlob(watchFolder, "customOrder") != null;
  }

  /**
   * Appending the local id keeps folders with equal names apart. A missing name falls back to the
   * IssueFolderImpl null-name placeholder, and a null folder gives the empty string.
   */
  public static String getFolderId(final Entity watchFolder) {
    if (EntityOperations.equals(watchFolder, null)) {
      return "";
    }
    return PrimitiveAssociationSemantics.<String>get(watchFolder, "name", String.class, jetbrains.youtrack.core.persistent.IssueFolderImpl.getNullName()) + "-" + watchFolder.getId().getLocalId();
  }

  public static String getUrl(final Entity folder, final String query) {
    return getUrl(folder, query, null);
  }

  /**
   * A null folder yields the plain Issues template URL with only the q and p parameters. Any other
   * folder delegates to its IssueFolder persistent class.
   */
  public static String getUrl(final Entity folder, final String query, final Integer pageNum) {
    if (EntityOperations.equals(folder, null)) {
      return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", query, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))});
    }
    return ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getUrlUnsafe(query, pageNum, folder);
  }

  /**
   * Projects are checked first and rendered as a localized pattern of name and short name. A null
   * folder or a hidden saved query then returns emptyValue, and anything else returns its plain
   * name.
   */
  public static String getDisplayName(final Entity folder, final String emptyValue) {
    if (DnqUtils._instanceOf(folder, "Project")) {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SpecialFolders.{0}_{1}", new Object[]{PrimitiveAssociationSemantics.get(folder, "name", String.class, jetbrains.youtrack.core.persistent.IssueFolderImpl.getNullName()), PrimitiveAssociationSemantics.<String>get(DnqUtils.<Entity>cast(folder, "Project"), "shortName", String.class, null)});
    }

    Entity wFolder = DnqUtils.as(folder, "WatchFolder");
    if (EntityOperations.equals(folder, null) || isHidden(wFolder)) {
      return emptyValue;
    }
    return PrimitiveAssociationSemantics.<String>get(folder, "name", String.class, jetbrains.youtrack.core.persistent.IssueFolderImpl.getNullName());
  }

  public static String getPageTitle(final Entity folder, final String query) {
    // Projects get their own localized title. Other folders use getDisplayName, with the generic
    // tracker title as the fallback for null or hidden folders.
    String name = (DnqUtils._instanceOf(folder, "Project") ?
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SpecialFolders.{0}_{1}_-_Bug_and_Issue_Tracker", new Object[]{PrimitiveAssociationSemantics.get(folder, "name", String.class, jetbrains.youtrack.core.persistent.IssueFolderImpl.getNullName()), PrimitiveAssociationSemantics.<String>get(DnqUtils.<Entity>cast(folder, "Project"), "shortName", String.class, null)})
      :
      getDisplayName(folder, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SpecialFolders.YouTrack_-_Bug_and_Issue_Tracker", new Object[0]))
    );

    // The query comes before the name, and null or empty parts are dropped before joining with the
    // localized separator. An empty query therefore leaves just the name, with no separator.
    return IterableUtils.join(ListSequence.fromList(ListSequence.<String>fromListAndArray(new ArrayList<String>(), query, name)).where(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return it != null && it.length() > 0;
      }
    }), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SpecialFolders._|", new Object[0]));
  }

  public static boolean isHidden(final Entity folder) {
    // Only saved queries can be hidden; tags, projects and null always give false.
    return !(EntityOperations.equals(folder, null)) && DnqUtils._instanceOf(folder, "SavedQuery") && PrimitiveAssociationSemantics.<Boolean>get(DnqUtils.<Entity>cast(folder, "SavedQuery"), "hidden", Boolean.class, null);
  }

  public static String getUrl(Iterable<Entity> folders, final String reportQuery) {
    final Iterable<Entity> projects = folders;
    // The page parameter is always null here, and the query combines the given projects with
    // reportQuery.
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", getFullQuery(projects, reportQuery), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", null, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))});
  }

  public static String getFullQuery(Iterable<Entity> folders, @Nullable String reportQuery) {
    // With no folders the project part is null, so andQuery returns reportQuery unchanged.
    // Otherwise every folder is appended to a fresh builder in iteration order.
    String projectQuery = ((folders == null || QueryOperations.isEmpty(folders)) ?
      null
      :
      Sequence.<Entity>fromIterable(folders).foldLeft(((QueryBuilderProvider)ServiceLocator.getBean("queryBuilderProvider")).createBuilder(), new ILeftCombinator<Entity, QueryBuilder>() {
        public QueryBuilder combine(QueryBuilder s, Entity it) {
          return s.appendProject(it);
        }
      }).toQuery()
    );

    return andQuery(projectQuery, reportQuery);
  }

  /**
   * Whichever side is empty is dropped. If both are empty, q2 itself is returned, whether null or
   * "". Otherwise each side is wrapped by getInParentheses and the two are joined with getAnd and
   * single spaces.
   */
  public static String andQuery(String q1, String q2) {
    if (SpecialFolders.isEmptyString(q1)) {
      return q2;
    }

    if (SpecialFolders.isEmptyString(q2)) {
      return q1;
    }

    return LiteralUtils.getInParentheses(q1) + " " + LiteralUtils.getAnd() + " " + LiteralUtils.getInParentheses(q2);
  }


  /**
   * A null or empty collection gives nullValue. Otherwise the names are comma-joined, and each
   * null or hidden folder inside also renders as nullValue.
   */
  public static String getDisplayName(Iterable<Entity> folders, final String nullValue) {
    return ((folders == null || QueryOperations.isEmpty(folders)) ?
      nullValue
      :
      IterableUtils.join(Sequence.<Entity>fromIterable(folders).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return getDisplayName(it, nullValue);
        }
      }), ", ")
    );
  }

  public static Iterable<Entity> getProjects(Iterable<Entity> folders) {
    // Each folder's query projects come from its IssueFolder persistent class, and distinct drops
    // projects shared by several folders.
    return QueryOperations.distinct(Sequence.<Entity>fromIterable(folders).<Entity>translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(it, "IssueFolder")).getQueryProjects(it);
      }
    }));
  }

  public static boolean isEmptyString(String str) {
    return str == null || str.length() == 0;
  }
}
