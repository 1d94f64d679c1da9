// Stand-in for the webr page framework: the answers of controllers (an HTTP redirect) and the factory of client
// commands.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import webr.framework.runtime.response.ResponseAction;

public class ResponseFactory {
  private static final ResponseFactory INSTANCE = new ResponseFactory();

  public static ResponseFactory getInstance() {
    return INSTANCE;
  }

  public static JsResponseFactory getJsResponseFactory() {
    return JsResponseFactory.getJsResponseFactory();
  }

  public ResponseAction getRedirectResponse(final String url) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.sendRedirect(url);
      }
    };
  }
}
