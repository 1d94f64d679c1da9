// Stand-in for the webr REST runtime: the user may not make the call (HTTP 403).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class ForbiddenException extends WebrRestException {
  public ForbiddenException(String message) {
    super(403, message);
  }
}
