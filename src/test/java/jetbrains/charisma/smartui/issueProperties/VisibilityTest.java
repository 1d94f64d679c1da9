/*
 * Checks on an issue page, as root, that picking a group in the visibility combo restricts the
 * issue: the group becomes the issue's first permittedGroup and the widget's title names it. The
 * popup is then closed with its close control and stays in the page, hidden by its inline style.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.junit.Assert;
import org.junit.Test;

public class VisibilityTest extends RunningProgram {
  @Test
  public void restrictsTheIssueToAGroupOfTheCombo() throws Exception {
    // The issue is reported by a TestData user, while root changes its visibility.
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Secret", TestData.user()));
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
      window.click("#id_SmartUI-Issue-Visibility-visibilityContent");
      // Typing New filters the combo before its first item is clicked, and the asserts expect that
      // item to be New Users.
      window.type("#id_SmartUI-Issue-Visibility-issueVisibilityCombo .combobox-filter", "New");
      window.click("#id_SmartUI-Issue-Visibility-issueVisibilityCombo li.combobox-item");
      Assert.assertEquals("New Users", inTransaction(() -> PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "permittedGroup")), "name", String.class, null)));
      Assert.assertTrue(window.text(), window.find("#id_SmartUI-Issue-Visibility-visibilityContent").getAttribute("title").equals("Visible to group New Users"));
      // the popup that tells who sees the issue closes with its ×
      window.click("#id_SmartUI-Issue-Visibility-close");
      // Closing hides the popup through its style attribute without taking it out of the page.
      Assert.assertTrue(window.find("#id_SmartUI-Issue-Visibility-visibilityPopup").getAttribute("style").contains("display: none"));
    }
  }
}
