// Stand-in for the webr REST runtime: the object the call names does not exist (HTTP 404).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class RESTNotFoundException extends WebrRestException {
  public RESTNotFoundException(String message) {
    super(404, message);
  }

  public RESTNotFoundException(String entityType, String name) {
    this(entityType + " not found: " + name);
  }
}
