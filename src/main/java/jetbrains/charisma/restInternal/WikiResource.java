/*
 * Exposes two POST endpoints that render wiki markup through the markup render factory bean, each
 * after a login check. One renders the text query parameter with an issue from the path as context
 * and returns plain text. The other reads text from a map in the request body and returns the
 * rendered result as a Property named wikifiedText.
 */
package jetbrains.charisma.restInternal;

import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.Property;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

@Path("/wiki")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class WikiResource implements Resource {
  public WikiResource() {
  }

  @POST
  @Path("/wiki/{contextIssue}")
  @Produces({"text/plain;charset=UTF-8"})
  public String post_WikiContextIssue(@Transformer("issueById") @PathParam("contextIssue") Entity contextIssue, @QueryParam("text") String text) {
    IsLoggedInSecurityConstraint.check();

    // Text comes from the query string even though the method is POST. It is passed to the builder
    // as given, with the path issue set as context before render is called.
    return ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().contextIssue(contextIssue).render(text);
  }

  @POST
  @Path("/wikifyText")
  @Produces({"application/json"})
  public Property post_WikifyText(Map<String, String> data) {
    IsLoggedInSecurityConstraint.check();

    String text = data.get("text");
    // A missing text key yields an empty result without calling the renderer.
    String result = (text == null ? "" : ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().render(text));
    return new Property("wikifiedText", result);
  }
}
