/*
 * Tags a new issue with a uniquely named tag of root's, in the same transaction that creates the
 * issue. It then checks that the issue page's tags panel shows the tag and that the panel's delete
 * control removes it from both the issue's "tags" link and the panel.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

public class TagsPanelTest extends RunningProgram {
  @Test
  public void showsTheTagsAndUntags() throws Exception {
    // The unique name keeps the panel text check from matching a tag left by another test.
    String tagName = TestData.unique("needs-review");
    Entity issue = inTransaction(() -> {
      Entity created = TestData.issue(TestData.project(), "Tagged", UserImpl.findRoot());
      Entity tag = IssueTagImpl.getTag(UserImpl.findRoot(), tagName, true);
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).tag(created, tag);
      return created;
    });
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
      String panel = "[id^=id_SmartUI-Issue-TagsPanel-tagsPanel_]";
      Assert.assertTrue(window.find(panel).asNormalizedText().contains(tagName));

      window.click(panel + " .yt-tag__delete");
      // The issue had this one tag only, so one delete leaves its tags link empty.
      Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "tags"))));
      Assert.assertFalse(window.find(panel).asNormalizedText().contains(tagName));
    }
  }
}
