// Stand-in for the webr page framework: a command for the page's client script, answered to an event request as
// JavaScript that the client evaluates (its text may be produced only when the answer is written).
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.runtime.response.ResponseAction;

public class JsCommand implements ResponseAction {
  private final String javaScript;

  public JsCommand(String javaScript) {
    this.javaScript = javaScript;
  }

  protected JsCommand() {
    this(null);
  }

  public String getJavaScript() {
    return javaScript;
  }

  public void doAction(HttpServletResponse response) throws IOException {
    response.setContentType("text/javascript;charset=UTF-8");
    response.getWriter().write(getJavaScript());
  }

  public static String call(String function, Object... args) {
    StringBuilder result = new StringBuilder(function).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) {
        result.append(", ");
      }
      Object arg = args[i];
      if (arg instanceof Number || arg instanceof Boolean) {
        result.append(arg);
      } else if (arg == null) {
        result.append("null");
      } else {
        result.append('"').append(JsStringUtil.stringLiteral(arg)).append('"');
      }
    }
    return result.append(");\n").toString();
  }
}
