// Stand-in for the webr REST runtime: an error of a REST call answered with an HTTP status (WebrRestExceptionMapper).
package jetbrains.mps.webr.rpc.rest.provider.exception;

public abstract class WebrRestException extends RuntimeException {
  private final int status;

  protected WebrRestException(int status, String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
