/*
 * Supplies board data for an issue: its sprints, its sprint links as URL and text pairs, and the
 * board command prefix. A SprintLink is fixed at construction because its setters are private.
 */
package jetbrains.charisma.plugins;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;

public interface IssueBoardsProvider {
  Iterable<Entity> getIssueSprints(Entity issueId);
  Collection<SprintLink> getSprintLinks(Entity issueId);
  String getBoardCommandPrefix();

  class SprintLink {
    private String myUrl;
    private String myText;
    public SprintLink(String url, String text) {
      setUrl(url);
      setText(text);
    }

    public String getUrl() {
      return myUrl;
    }

    private void setUrl(String url) {
      myUrl = url;
    }

    public String getText() {
      return myText;
    }

    private void setText(String text) {
      myText = text;
    }
  }
}
