/*
 * Builds an issue with 11 "Relates" links in one transaction, collecting the target ids in link
 * order, then checks the issue page's link panel. The panel first shows 10 links, a "show more"
 * control reveals the 11th, hovering a link shows a preview, and a link's delete control removes
 * it. The stored link count is checked after the window is closed.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.htmlunit.html.HtmlElement;
import org.junit.Assert;
import org.junit.Test;

public class LinkPanelTest extends RunningProgram {
  @Test
  public void showsMoreLinksPreviewsAndRemovesOne() throws Exception {
    List<String> linked = new ArrayList<String>();
    Entity issue = inTransaction(() -> {
      Entity project = TestData.project();
      Entity source = TestData.issue(project, "Linked to many", UserImpl.findRoot());
      Entity relates = IssueLinkPrototypeImpl.findByName("Relates");
      // Eleven targets is one more than the panel lists before "1 more...", as the assert on
      // linked.get(9) and linked.get(10) checks.
      for (int i = 0; i < 11; i++) {
        Entity target = TestData.issue(project, "Related " + i, UserImpl.findRoot());
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).link(source, target, relates);
        linked.add(TestData.id(target));
      }
      return source;
    });
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
      // Index 9, the tenth link, is visible; index 10, the eleventh, is not yet visible.
      Assert.assertTrue(window.text().contains(linked.get(9)) && !window.text().contains(linked.get(10)));

      // "1 more..."
      window.click("[cn$=-LinkPanel-showMore]");
      Assert.assertTrue(window.text().contains(linked.get(10)));

      // pointing at the link to the first related issue shows its preview; leaving it hides the preview
      HtmlElement link = window.find("a.link[href='/issue/" + linked.get(0) + "']");
      link.mouseOver();
      window.settle();
      // The preview's id is derived from the link's id by replacing its "-tl" ending with "-pu";
      // the delete control below uses "-delete" the same way. For example, an id ending "x-tl"
      // gives "x-pu".
      HtmlElement preview = window.find("[id='" + link.getId().replaceAll("-tl$", "-pu']"));
      Assert.assertTrue(preview.asNormalizedText(), preview.asNormalizedText().contains("Related 0"));
      link.mouseOut();
      // Mouse-out hides the preview through its inline style.
      Assert.assertTrue(preview.getAttribute("style").contains("display: none"));

      window.click("[id='" + link.getId().replaceAll("-tl$", "-delete']"));
      Assert.assertFalse(window.text().contains(linked.get(0)));
    }
    // Deleting one of the 11 links leaves 10 linked issues in the "Relates" direction given by
    // true.
    Assert.assertEquals(10, (int) inTransaction(() -> QueryOperations.getSize(IssueLinkPrototypeUtil.getLinkedIssues(issue, new DirectedLink(IssueLinkPrototypeImpl.findByName("Relates"), true)))));
  }
}
