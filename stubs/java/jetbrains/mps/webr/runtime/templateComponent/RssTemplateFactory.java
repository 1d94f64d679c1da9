// Stand-in for the webr page framework: a feed, served at /_rss/<name>: its action renders the RSS document of
// its RssTemplate in a store session.
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.requestProcessor.RequestTransaction;

import webr.framework.textBuilder.TBuilderContext;

public abstract class RssTemplateFactory extends ActionFactory {
  public RssTemplateFactory(String name) {
    super(name);
  }

  public abstract static class RssTemplate {
    public RssTemplate() {
    }

    public abstract boolean hasAccess(TBuilderContext builderContext);

    public abstract void renderChanel(TBuilderContext builderContext);
  }

  public abstract static class RSSAction extends ActionController {
    public RSSAction(RssTemplateFactory factory, String actionName, String windowId) {
      super(actionName, windowId, factory);
    }

    public abstract RssTemplateFactory.RssTemplate createRssTemplate();

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
      RequestTransaction transaction = RequestTransaction.begin();
      BuilderThreadContext outer = BuilderThreadContext.getBuilderThreadContext();
      // feed readers need absolute links
      BuilderThreadContext.setBuilderThreadContext(new BuilderThreadContext(false));
      boolean done = false;
      try {
        if (challengeBasicAuth(response)) {
          return;
        }
        RssTemplate template = createRssTemplate();
        TBuilderContext builderContext = new TBuilderContext(null);
        if (!template.hasAccess(builderContext)) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
          template.renderChanel(builderContext);
          response.setContentType("application/rss+xml;charset=UTF-8");
          Writer writer = response.getWriter();
          writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
          writer.write(builderContext.getContent());
        }
        done = true;
      } finally {
        BuilderThreadContext.setBuilderThreadContext(outer);
        if (done) {
          transaction.commit();
        } else {
          transaction.abort();
        }
      }
    }
  }
}
