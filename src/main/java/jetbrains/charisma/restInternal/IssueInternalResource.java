/*
 * Serves a REST GET endpoint that lists the user groups an issue can be restricted to. A request
 * first passes the login check and then the READ-access check on the issue. It then asks the
 * visibility options provider for the sorted groups of the issue's project, drops each group whose
 * allUsersGroup property is true, and wraps each remaining group in a UserGroupRef. The
 * class-level Transactional annotation runs the request in a transaction, and Produces lets the
 * list go out as XML or JSON.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Operation;

@Path("/issueInternal")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class IssueInternalResource implements Resource {
  public IssueInternalResource() {
  }

  @GET
  @Path("/visibilityGroups/{issue}")
  public List<UserGroupRef> get_VisibilityGroupsIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    // The checks run in this order before any group is read, so a caller who fails either one gets
    // no group data.
    IsLoggedInSecurityConstraint.check();

    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);

    // The provider call gets the issue's project and null as its second argument. The query then
    // removes groups flagged allUsersGroup, so the all-users group never appears in the response.
    Iterable<Entity> groups = QueryOperations.query(((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"), null), "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true)));


    // Collects into a new ArrayList one UserGroupRef per remaining group, in the order the query
    // yields them.
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(groups).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }
}
