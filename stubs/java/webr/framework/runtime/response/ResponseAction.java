// Stand-in for the webr page framework: what a controller answers a request with; it writes the HTTP response.
package webr.framework.runtime.response;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ResponseAction {
  void doAction(HttpServletResponse response) throws IOException;
}
