// Stand-in for the webr page framework: the writer of a streamed page (isStreamedOutput): the first chunk gets the
// client script in its head; the rest of the page gets the page's script before </body>.
package jetbrains.mps.webr.runtime.servlet;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webr.framework.url.UrlUtil;

class PageWriter extends Writer {
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final int status;
  private Writer out;

  PageWriter(HttpServletRequest request, HttpServletResponse response, int status) {
    this.request = request;
    this.response = response;
    this.status = status;
  }

  private Writer start() throws IOException {
    if (out == null) {
      response.setStatus(status);
      response.setContentType("text/html;charset=UTF-8");
      out = response.getWriter();
    }
    return out;
  }

  public void write(char[] buffer, int offset, int length) throws IOException {
    write(new String(buffer, offset, length));
  }

  public void write(String text) throws IOException {
    if (out == null) {
      String withHead = PageRenderer.addHead(text, request, Collections.<String>emptyList());
      start().write(withHead);
    } else {
      out.write(text);
    }
  }

  void finish(String rest, Collection<String> scripts, String tail) throws IOException {
    if (out == null) {
      start().write(PageRenderer.addTail(PageRenderer.addHead(rest, request, scripts), tail));
    } else {
      StringBuilder scriptTags = new StringBuilder();
      for (String script : scripts) {
        scriptTags.append(PageRenderer.scriptTag(UrlUtil.getClasspathResourceUri(script, true)));
      }
      out.write(PageRenderer.addTail(rest, scriptTags + tail));
    }
    out.flush();
  }

  public void flush() throws IOException {
    if (out != null) {
      out.flush();
    }
  }

  public void close() throws IOException {
    flush();
  }
}
