/*
 * Builds renderers that turn a text into HTML or into plain text. Each builder collects parameters
 * (issue link providers, context issue, absolute links, no-JS, expanded stack traces) and a
 * Markdown choice. render and removeMarkup run commonmark for Markdown or CharismaWikiProcessor
 * for wiki markup, then pass the result through IssueLinkProcessor with the same parameters. For
 * Markdown HTML, AttachmentLinks points bare file names at the context issue's attachments.
 */
package jetbrains.charisma.wiki;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderContext;
import org.commonmark.renderer.html.AttributeProviderFactory;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.text.TextContentRenderer;

/**
 * Bean "markupRenderFactory". Wiki markup goes through CharismaWikiProcessor, Markdown through commonmark; the result
 * of either then goes through IssueLinkProcessor, which links issue ids, attachments, users and searches
 * (the providers of the PluginHolder link the ids that are no issue here).
 */
public class MarkupRenderFactoryImpl implements MarkupRenderFactory {
  /**
   * One commonmark parser is shared by all builders and parses each Markdown text.
   */
  private static final Parser MARKDOWN = Parser.builder().build();

  /**
   * Set through setPluginHolder; while it is null, new builders carry null issue link providers.
   */
  private PluginHolder pluginHolder;

  public MarkupRenderFactoryImpl() {
  }

  public void setPluginHolder(PluginHolder pluginHolder) {
    this.pluginHolder = pluginHolder;
  }

  public MarkupRenderFactory.Builder createBuilder() {
    return new RenderBuilder();
  }

  private class RenderBuilder implements MarkupRenderFactory.Builder {
    private final Map<String, Object> parameters = new HashMap<String, Object>();
    /**
     * Null means no choice was made, and isMarkdown then falls back to the profile or to wiki
     * markup.
     */
    private Boolean markdown;
    private boolean fromProfile;

    private RenderBuilder() {
      // The providers are fetched once, when the builder is made.
      parameters.put("issueLinkProviders", (pluginHolder == null ? null : pluginHolder.getIssueLinkProviders()));
    }

    public MarkupRenderFactory.Builder useSettingFromCurrentUserProfile() {
      fromProfile = true;
      return this;
    }

    public MarkupRenderFactory.Builder markdown(Boolean markdown) {
      this.markdown = markdown;
      return this;
    }

    public MarkupRenderFactory.Builder contextIssue(Entity issue) {
      parameters.put("contextIssue", issue);
      return this;
    }

    public MarkupRenderFactory.Builder absoluteLinks() {
      parameters.put("absoluteLinks", true);
      return this;
    }

    public MarkupRenderFactory.Builder noJs() {
      parameters.put("noJs", true);
      return this;
    }

    public MarkupRenderFactory.Builder expandStacktraces(boolean expand) {
      parameters.put("expandStacktraces", expand);
      return this;
    }

    public String render(String text) {
      if (text == null) {
        return "";
      }
      // Markdown is rendered with raw HTML escaped and URLs sanitized. A new renderer is built for
      // each call because AttachmentLinks reads this builder's parameters.
      String html = (isMarkdown() ? HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).attributeProviderFactory(new AttachmentLinks()).build().render(MARKDOWN.parse(text)) : CharismaWikiProcessor.getInstance().createProcessor(text).process(parameters));
      return IssueLinkProcessor.getInstance().createProcessor(html).process(parameters);
    }

    public String removeMarkup(String text) {
      if (text == null) {
        return "";
      }
      // Markdown plain text comes from commonmark's text renderer, and in both branches the issue
      // references are stripped afterwards.
      String plain = (isMarkdown() ? TextContentRenderer.builder().build().render(MARKDOWN.parse(text)) : CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(text).process(parameters));
      return IssueLinkProcessor.getInstance().createRemoveMarkupProcessor(plain).process(parameters);
    }

    private boolean isMarkdown() {
      // An explicit choice wins, e.g. markdown(false) gives wiki markup even after
      // useSettingFromCurrentUserProfile. With no choice and no profile flag the result is false,
      // which means wiki markup.
      if (markdown != null || !(fromProfile)) {
        return Boolean.TRUE.equals(markdown);
      }
      Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      // If there is no current user, the text is treated as wiki markup.
      return user != null && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).shouldUseMarkdown(user);
    }

    // Markdown ![alt](name) and [text](name) with a bare file name point at the context issue's attachment
    private class AttachmentLinks implements AttributeProviderFactory, AttributeProvider {
      /**
       * One provider serves every node; the only state it uses is the enclosing builder's
       * parameters.
       */
      public AttributeProvider create(AttributeProviderContext context) {
        return this;
      }

      public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
        String name = (node instanceof Image ? ((Image) node).getDestination() : (node instanceof Link ? ((Link) node).getDestination() : null));
        if (name == null || name.length() == 0 || name.contains("/") || name.contains(":")) {
          return;
        }
        // The context issue is null when contextIssue was never called; when attachmentUrl gives
        // null, the destination is left unchanged.
        String url = IssueLinkProcessorMarkup.attachmentUrl((Entity) parameters.get("contextIssue"), name, Boolean.TRUE.equals(parameters.get("absoluteLinks")));
        if (url != null) {
          attributes.put((node instanceof Image ? "src" : "href"), url);
        }
      }
    }
  }
}
