package jetbrains.charisma.smartui.panel.links;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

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
      for (int i = 0; i < 11; i++) {
        Entity target = TestData.issue(project, "Related " + i, UserImpl.findRoot());
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).link(source, target, relates);
        linked.add(TestData.id(target));
      }
      return source;
    });
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));
    Assert.assertTrue(page.html.contains(">\n                " + linked.get(9) + "\n") && !page.html.contains(">\n                " + linked.get(10) + "\n"));

    // "1 more...": the element's parameters are the link type and its direction
    Matcher more = Pattern.compile("cn=\"[^\"]*-showMore\" p0=\"([^\"]+)\" p1=\"([^\"]+)\"").matcher(page.html);
    Assert.assertTrue(more.find());
    String answer = page.post("-LinkPanel-showMore:click", "p0", more.group(1), "p1", more.group(2)).body;
    Assert.assertTrue(answer, answer.contains(linked.get(10)));

    // the link to the first related issue: its component is the one of the anchor to that issue
    Matcher first = Pattern.compile("tc=\"([^\"]+)\" cp=\"[^\"]+\" id=\"[^\"]+\" class=\"link\" href=\"/issue/" + linked.get(0) + "\"").matcher(page.html);
    Assert.assertTrue(first.find());
    String link = first.group(1);
    answer = page.post(link + ":methodCall_showPreview").body;
    Assert.assertTrue(answer, answer.contains("Related 0"));

    answer = page.post(link + "-delete:click").body;
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-LinkPanel-linksPanel_") && !answer.contains(">\n                " + linked.get(0) + "\n"));
    Assert.assertEquals(10, (int) inTransaction(() -> QueryOperations.getSize(IssueLinkPrototypeUtil.getLinkedIssues(issue, new DirectedLink(IssueLinkPrototypeImpl.findByName("Relates"), true)))));
  }
}
