/*
 * POST /userInternal/logout passes the location query parameter, with null as the second argument,
 * to the authenticationManager bean's logout. It then replies 204 No Content.
 */
package jetbrains.charisma.restInternal;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/userInternal")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UserInternalResource implements Resource {
  public UserInternalResource() {
  }

  @POST
  @Path("/logout")
  public Response post_Logout(@QueryParam("location") String location) {
    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).logout(location, null);
    // The reply has no entity, so the class-level XML and JSON Produces types play no part. The
    // content type is set explicitly to text/plain with UTF-8 charset.
    return Response.noContent().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
  }
}
