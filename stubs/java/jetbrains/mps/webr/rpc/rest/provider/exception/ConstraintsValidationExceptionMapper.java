// Stand-in for the webr REST runtime: data the call would store breaks the model's constraints (HTTP 400), answered
// with the users' texts of the causes.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;

public class ConstraintsValidationExceptionMapper implements ExceptionMapper<ConstraintsValidationException> {
  public Response toResponse(ConstraintsValidationException exception) {
    return Response.status(400).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build();
  }
}
