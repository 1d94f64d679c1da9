/*
 * Serves projects under /admin/project. It lists the short names of projects the current user can
 * read, reads one project, creates a project from query parameters or from a posted ProjectBean,
 * and deletes a project. Each handler checks login and then a permission through
 * RequirePermissionSecurityConstraint, passing the project id for per-project handlers and null
 * for listing and creation. Both creation paths validate their own input and then meet in
 * createProject. That method builds the project from the default template, flushes the session and
 * waits for permission cache recalculation before replying with the new project's URL.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectBuilder;
import jetbrains.charisma.persistent.ProjectTemplate;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

@Path("/admin/project")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class AdminProjectResource implements Resource {
  public AdminProjectResource() {
  }


  @GET
  public List<ProjectRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Passes null as the project, as the create handlers do, while get_Project and delete_Project
    // pass the requested project id.
    RequirePermissionSecurityConstraint.check(Permission.READ_PROJECT, null);
    // The current user is fetched from the currentUser bean three times. The last argument is
    // whether that user holds ADMIN_READ_APP, and getProjects receives it together with the user
    // and READ_PROJECT.
    Iterable<Entity> projects = ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.READ_PROJECT, ((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
    return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), Sequence.fromIterable(projects).select(new ISelector<Entity, ProjectRef>() {
      public ProjectRef select(Entity it) {
        // Only each project's shortName is returned, as a ProjectRef, in the order of the iterable
        // returned by getProjects.
        return new ProjectRef((String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null));
      }
    }));
  }


  @GET
  @Path("/{project}")
  public ProjectBean get_Project(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.READ_PROJECT, project);
    return new ProjectBean(EntityGetterUtil.getProject(project, true));
  }


  @PUT
  @Path("/{projectId}")
  public Response put_ProjectId(@PathParam("projectId") String projectId, @QueryParam("projectName") String projectName, @QueryParam("startingNumber") Integer startingNumber, @QueryParam("projectLeadLogin") String projectLeadLogin, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.CREATE_PROJECT, null);
    // A dash anywhere in the id is rejected: "ABC-1" fails while "ABC" passes. startingNumber is
    // optional, but when given it must be above zero.
    ResponseUtil.ensure("projectId", projectId.indexOf("-") < 0, "Dash is not allowed in [projectId].");
    ResponseUtil.isRequired("projectName", projectName);
    ResponseUtil.isRequired("projectLeadLogin", projectLeadLogin);
    ResponseUtil.ensure("startingNumber", startingNumber == null || startingNumber > 0, "Next issue number should be a positive integer.");
    // startingNumber is passed on as received and may be null, in which case createProject leaves
    // the builder's starting number untouched.
    return createProject(projectId, projectName, projectLeadLogin, description, startingNumber);
  }


  @PUT
  @Consumes({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public Response put(ProjectBean project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.CREATE_PROJECT, null);
    String projectName = project.getName();
    ResponseUtil.isRequired("name", projectName);
    String projectId = project.getId();
    ResponseUtil.isRequired("id", projectId);
    ResponseUtil.ensure("id", projectId.indexOf("-") < 0, "Dash is not allowed in [id].");
    String startingNumber = project.getStartingNumber();
    String projectLeadLogin = project.getLead();
    ResponseUtil.isRequired("lead", projectLeadLogin);
    // Unlike the query-parameter form, the bean form defaults the next issue number to 1. A given
    // string goes through Integer.parseInt, which throws NumberFormatException on non-numeric text
    // before the range check runs.
    Integer nextIssueNumber = 1;
    if (startingNumber != null) {
      nextIssueNumber = Integer.parseInt(startingNumber);
      ResponseUtil.ensure("startingNumber", nextIssueNumber > 0, "Next issue number should be a positive integer.");
    }
    return createProject(projectId, projectName, projectLeadLogin, project.getDescription(), nextIssueNumber);
  }


  @DELETE
  @Path("/{project}")
  public Response delete_Project(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.DELETE_PROJECT, project);
    Entity projectEntity = EntityGetterUtil.getProject(project, true);
    ProjectImpl.deleteProject(projectEntity);
    // The handler waits for permission cache recalculation after deleting and before returning 200
    // OK.
    RestUtil.waitForPermissionCacheRecalculation();
    return Response.ok().build();
  }

  // Shared by both PUT handlers. The flag-false lookup on projectId runs first, and then the lead
  // login must resolve to a user via assertExist. The builder from the default template is then
  // given the name, short name, creator (the current user), lead and description.
  private Response createProject(String projectId, String projectName, String projectLeadLogin, String description, Integer nextIssueNumber) {
    EntityGetterUtil.getProject(projectId, false);
    Entity projectLead = UserImpl.findUser(projectLeadLogin);
    ResponseUtil.assertExist("User", projectLead, projectLeadLogin, true);
    ProjectBuilder builder = ((ProjectTemplate) ServiceLocator.getBean("defaultProjectTemplate")).getProjectBuilder().withName(projectName).withShortName(projectId).withCreatedBy(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).withLeader(projectLead).withDescription(description);
    // The builder receives one less than the requested next issue number. A request for 100 stores
    // 99, and the default of 1 from put stores 0.
    if (nextIssueNumber != null) {
      builder.withStartingNumber(nextIssueNumber - 1);
    }
    builder.buildProject();
    // The transient session is flushed after building and before the wait on the permission cache,
    // and only then is the created response built.
    DnqUtils.getCurrentTransientSession().flush();
    RestUtil.waitForPermissionCacheRecalculation();
    return ResponseUtil.created(RestAdminUrls.getProjectUrl(projectId));
  }
}
