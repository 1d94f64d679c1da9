package jetbrains.youtrack.api.service;

import jetbrains.exodus.entitystore.Entity;

/**
 * Renders issue descriptions and comments: YouTrack wiki markup or Markdown to HTML, or to plain text.
 * Use: createBuilder(), set the options, then render(text) or removeMarkup(text).
 */
public interface MarkupRenderFactory {
  Builder createBuilder();

  interface Builder {
    // Markdown unless told otherwise by markdown(..) as the current user's profile says; without it wiki markup
    Builder useSettingFromCurrentUserProfile();

    // true: Markdown, false: wiki markup, null: the default
    Builder markdown(Boolean markdown);

    // The issue the text belongs to: its attachments are what [file:name] and !name! refer to
    Builder contextIssue(Entity issue);

    // Links with the server's base URL, for text read outside the pages (feeds, mail)
    Builder absoluteLinks();

    // No collapsible parts: everything shown expanded
    Builder noJs();

    // Stack traces shown expanded instead of collapsed
    Builder expandStacktraces(boolean expand);

    String render(String text);

    String removeMarkup(String text);
  }
}
