// Stand-in for the webr REST runtime: answers a WebrRestException with its HTTP status and its message as text.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class WebrRestExceptionMapper implements ExceptionMapper<WebrRestException> {
  public Response toResponse(WebrRestException exception) {
    return Response.status(exception.getStatus()).entity(String.valueOf(exception.getMessage())).type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build();
  }
}
