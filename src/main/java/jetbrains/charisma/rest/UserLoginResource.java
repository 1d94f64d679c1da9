/*
 * REST endpoint for POST /user/login that signs a user in from login and password query
 * parameters, running inside a transaction. If the current user already has the requested login,
 * that user is passed straight to the securityNavigator bean; otherwise the authenticationManager
 * bean authorizes the credentials and the resulting user is logged in. Success returns a fixed XML
 * string, and failed authorization raises ForbiddenException.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/user/login")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UserLoginResource implements Resource {
  @POST
  public String post(@QueryParam("login") String login, @QueryParam("password") String password) {
    // Both parameters go through ResponseUtil.isRequired before the current user is read.
    ResponseUtil.isRequired("login", login);
    ResponseUtil.isRequired("password", password);

    Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // already logged in as the requested user: just refresh the login
    if (!EntityOperations.equals(current, null) && ((String) PrimitiveAssociationSemantics.get(current, "login", String.class, "<no user>")).equals(login)) {
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(current, true);
    } else {
      // Credentials are wrapped in a LoginContext and handed to the authentication manager, which
      // returns the matching user entity or null.
      Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
      // The same message covers an unknown login and a wrong password.
      if (login == null || EntityOperations.equals(user, null)) {
        throw new ForbiddenException("Incorrect login or password.");
      }
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
    }
    // Both branches end here with the same literal response body.
    return "<login>ok</login>";
  }


}
