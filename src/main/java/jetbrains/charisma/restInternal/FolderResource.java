/*
 * Two POST endpoints reorder issues inside a folder that has a custom issue order and report the
 * outcome as a ReorderResult body. The {folder} segment is resolved by the "folderId" transformer.
 * Each endpoint first requires a logged-in user, then checks custom ordering and UPDATE access for
 * the current user, and then delegates to the folder's ordered-issues provider. Failures are
 * encoded as MessageCodes values and message params inside the result, not thrown to the REST
 * layer.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.context.ReorderData;
import jetbrains.charisma.context.StatefulContext;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.HasStatefulWebrContext;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

@Path("/folder")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
@HasStatefulWebrContext
public class FolderResource implements Resource {

  public FolderResource() {
  }

  @POST
  @Path("/{folder}/moveIssue")
  public ReorderResult post_FolderMoveIssue(@Transformer("folderId") @PathParam("folder") Entity folder, @QueryParam("moved") String moved, @QueryParam("leading") String leading, @QueryParam("query") String query, @QueryParam("orderExpected") boolean orderExpected) {
    IsLoggedInSecurityConstraint.check();
    if (moved == null || moved.length() == 0) {
      return new ReorderResult(folder, MessageCodes.INTERNAL_SERVER_ERROR, Sequence.<String>singleton("Empty moved issue id"));
    }
    // When the path folder did not resolve, the query text is passed to SavedQueryImpl.findHidden.
    // If that lookup hits a read-only transaction, the result is TEAPOT (418) with the localized
    // readonly message.
    if (EntityOperations.equals(folder, null)) {
      try {
        folder = SavedQueryImpl.findHidden(query, true);
      } catch (ReadonlyTransactionException e) {
        return new ReorderResult(folder, MessageCodes.TEAPOT, Sequence.<String>singleton(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.readonly_mode")));
      }
    }
    // With orderExpected true, a missing folder or one without custom order stops here with
    // NOT_ACCEPTABLE. With it false, a folder lacking custom order still goes on to the move, and
    // a missing folder falls through to the next check.
    if (EntityOperations.equals(folder, null) || !(SpecialFolders.hasCustomOrder(folder))) {
      if (orderExpected) {
        return new ReorderResult(folder, MessageCodes.NOT_ACCEPTABLE, null);
      }
    }
    // Reached only with orderExpected false and no folder. The result carries a null folder and
    // NOT_FOUND.
    if (EntityOperations.equals(folder, null)) {
      return new ReorderResult(null, MessageCodes.NOT_FOUND, null);
    }
    // If the current user lacks UPDATE access, composeForbidden returns FORBIDDEN with params
    // naming who may update the folder.
    if (!(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder))) {
      return composeForbidden(folder);
    }
    Entity movedIssue = IssueImpl.fromId(moved);
    if (EntityOperations.equals(movedIssue, null)) {
      return new ReorderResult(folder, MessageCodes.INTERNAL_SERVER_ERROR, Sequence.<String>singleton("Moved issue not found. Id: " + moved));
    }
    // The leading id is looked up even when it is empty. An absent or empty id is accepted and
    // hands a null leading issue to moveIssue; only a non-empty id that matches nothing returns a
    // 500 code.
    Entity leadingIssue = IssueImpl.fromId(leading);
    if (leading != null && leading.length() > 0 && EntityOperations.equals(leadingIssue, null)) {
      return new ReorderResult(folder, MessageCodes.INTERNAL_SERVER_ERROR, Sequence.<String>singleton("Leading issue not found. Id: " + leading));
    }
    // The catches are ordered so the most specific code wins. A read-only transaction gives 418, a
    // LocalizedLogicException gives 400 with its localized text, and any other exception gives 500
    // with its message.
    try {
      IssueFolderUtil.getOrderedIssuesProvider(folder).moveIssue(movedIssue, leadingIssue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      // The folder and a ReorderData of the leading and moved issues are stored only when the
      // current context is a StatefulContext. Otherwise the move still succeeds but nothing is
      // recorded.
      StatefulContext context = FolderResource.<StatefulContext>castIfInstance(ContextProvider.getContext(), StatefulContext.class);
      if (context != null) {
        context.addData(folder, ReorderData.create(leadingIssue, movedIssue));
      }
      return new ReorderResult(folder, MessageCodes.OK, null);
    } catch (ReadonlyTransactionException e) {
      return new ReorderResult(folder, MessageCodes.TEAPOT, Sequence.<String>singleton(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.readonly_mode")));
    } catch (LocalizedLogicException ex) {
      return new ReorderResult(folder, 400, Sequence.<String>singleton(ex.getLocalizedMessage()));
    } catch (Exception ex) {
      return new ReorderResult(folder, MessageCodes.INTERNAL_SERVER_ERROR, Sequence.<String>singleton(ex.getLocalizedMessage()));
    }
  }

  @POST
  @Path("/{folder}/resetIssuePosition")
  public ReorderResult post_FolderResetIssuePosition(@Transformer("folderId") @PathParam("folder") Entity folder, @QueryParam("issue") String issue) {
    IsLoggedInSecurityConstraint.check();
    if (EntityOperations.equals(folder, null) || !(SpecialFolders.hasCustomOrder(folder))) {
      return new ReorderResult(folder, MessageCodes.NOT_ACCEPTABLE, null);
    }
    if (!(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder))) {
      return new ReorderResult(folder, MessageCodes.FORBIDDEN, null);
    }
    try {
      // Any exception raised while resolving the issue id or resetting its position becomes a 500
      // code carrying the exception's localized message.
      IssueFolderUtil.getOrderedIssuesProvider(folder).resetIssuePosition(IssueImpl.fromId(issue));
      return new ReorderResult(folder, MessageCodes.OK, null);
    } catch (Exception ex) {
      return new ReorderResult(folder, MessageCodes.INTERNAL_SERVER_ERROR, Sequence.<String>singleton(ex.getLocalizedMessage()));
    }
  }

  // Builds FORBIDDEN with three params: the folder name, the word "user" or "group", and who may
  // update the folder. A WatchFolder with an update-share group gives "group" and that group's
  // name. Without such a group it gives "user" and the owner's login. Any other folder is cast to
  // Project and gives "user" with the leader's login. A missing login falls back to "<no user>",
  // and a missing folder name falls back to IssueFolderImpl.getNullName().
  private ReorderResult composeForbidden(Entity folder) {
    if (DnqUtils._instanceOf(folder, "WatchFolder")) {
      Entity watchFolder = DnqUtils.<Entity>cast(folder, "WatchFolder");
      Entity updatableByGroup = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getUpdateShareGroup(watchFolder);
      String updatableBy = (!(EntityOperations.equals(updatableByGroup, null)) ?
        (String) PrimitiveAssociationSemantics.get(updatableByGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) :
        (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder), "login", String.class, "<no user>")
      );
      return new ReorderResult(folder, MessageCodes.FORBIDDEN, Sequence.<String>fromArray(new String[]{(String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()), (EntityOperations.equals(updatableByGroup, null) ?
        "user" :
        "group"
      ), updatableBy}));
    } else {
      Entity p = DnqUtils.<Entity>cast(folder, "Project");
      String projectLeader = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(p, "leader"), "login", String.class, "<no user>");
      return new ReorderResult(folder, MessageCodes.FORBIDDEN, Sequence.<String>fromArray(new String[]{(String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()), "user", projectLeader}));
    }
  }

  // Returns o typed as T when it is an instance of type, otherwise null. A null o also yields
  // null, since Class.isInstance(null) is false.
  private static <T> T castIfInstance(Object o, Class<T> type) {
    return (type.isInstance(o) ? (T) o : null);
  }
}
