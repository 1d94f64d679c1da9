// Stand-in for the webr REST runtime: the call needs a signed-in user (HTTP 401).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public class UnauthorizedException extends WebrRestException {
  public UnauthorizedException(String message) {
    super(401, message);
  }
}
