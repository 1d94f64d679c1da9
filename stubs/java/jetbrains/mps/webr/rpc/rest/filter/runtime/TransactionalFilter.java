// Stand-in for the webr REST runtime: opens a store session for each call of a @Transactional resource and commits
// it when the answer is a success (aborts it otherwise); a failing commit turns the answer into an error.
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.webr.rpc.rest.provider.exception.WebrRestException;
import jetbrains.mps.webr.runtime.requestProcessor.RequestTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Transactional
public class TransactionalFilter implements ContainerRequestFilter, ContainerResponseFilter {
  protected static Log log = LogFactory.getLog(TransactionalFilter.class);
  private static final String TRANSACTION = TransactionalFilter.class.getName();

  public void filter(ContainerRequestContext request) {
    request.setProperty(TRANSACTION, RequestTransaction.begin());
  }

  public void filter(ContainerRequestContext request, ContainerResponseContext response) {
    RequestTransaction transaction = (RequestTransaction) request.getProperty(TRANSACTION);
    if (transaction == null) {
      return;
    }
    request.removeProperty(TRANSACTION);
    if (response.getStatus() >= 400) {
      transaction.abort();
      return;
    }
    try {
      transaction.commit();
    } catch (RuntimeException e) {
      transaction.abort();
      log.warn("Failed to commit the changes of " + request.getUriInfo().getPath(), e);
      response.setStatus(e instanceof WebrRestException ? ((WebrRestException) e).getStatus() : e instanceof ConstraintsValidationException ? 400 : 500);
      response.setEntity(String.valueOf(e.getMessage()), null, MediaType.TEXT_PLAIN_TYPE);
    }
  }
}
