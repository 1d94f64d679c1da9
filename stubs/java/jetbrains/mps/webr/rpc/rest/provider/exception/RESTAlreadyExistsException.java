// Stand-in for the webr REST runtime: the object the call would create exists already (HTTP 409).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class RESTAlreadyExistsException extends WebrRestException {
  public RESTAlreadyExistsException(String entityType, String name) {
    super(409, entityType + " already exists: " + name);
  }
}
