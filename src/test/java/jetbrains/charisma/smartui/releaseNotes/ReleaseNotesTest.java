/*
 * setType sets an issue's Type in one transaction: it looks up the "issueType" bean, has the
 * project's field parse the type name into a value, and stores that value through the field's
 * prototype. The test opens the release notes of a new project, sets the types of two of its three
 * issues, reopens the page and checks the group order. It then types a title and follows "Show
 * description" to check that the title and the descriptions appear in the reopened notes.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

/**
 * The release notes list the issues the query finds, grouped by their Type; a click on "Show description"
 * opens them again with the descriptions.
 */
public class ReleaseNotesTest extends RestProgram {
  private static void setType(final String issueId, final String type) {
    inTransaction(() -> {
      Entity issue = IssueImpl.fromId(issueId);
      SuppliedField issueType = (SuppliedField) ServiceLocator.getBean("issueType");
      Entity field = issueType.getProjectField(issue);
      // The value is built from the string by the project's own field, so "Feature" and "Bug" must
      // be values that this field accepts.
      Object value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(type, field);
      Entity prototype = issueType.getPrototypeNullable();
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
      return null;
    });
  }

  @Test
  public void theReleaseNotesGroupTheIssuesByType() throws Exception {
    // the project has a Type field; its issues have no type yet
    String project = newProject("root");
    List<String> ids = newIssues(project, 3);
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/releasenotes/" + project + "?q=Issue");
      for (String id : ids) {
        // Issues with no type are still listed, each as its id followed by its summary.
        Assert.assertTrue(window.text(), window.text().contains(id + " Issue"));
      }

      setType(ids.get(0), "Feature");
      setType(ids.get(2), "Bug");
      window.open("/releasenotes/" + project + "?q=Issue");
      String body = window.text();
      int bug = body.indexOf("Bug");
      int feature = body.indexOf("Feature");
      // The expected order is the heading "Bug", then ids[2], then the heading "Feature", then
      // ids[0]. 0 < bug also rules out a missing heading (-1).
      Assert.assertTrue(body, 0 < bug && bug < body.indexOf(ids.get(2)) && body.indexOf(ids.get(2)) < feature && feature < body.indexOf(ids.get(0)));
      Assert.assertNull(window.page.querySelector(".description"));

      // a title typed in place of "Click To Add a Title" is kept when "Show description" opens the notes again
      window.click("#id_ReleaseNotes-ReleaseNotes-titleLink_set");
      window.type("#id_ReleaseNotes-ReleaseNotes-titleText_set_title", "Release 1.0");
      // 13 is the Enter key code, which submits the typed title; the link text still reads "Click
      // To Add a Title" afterwards.
      window.press("#id_ReleaseNotes-ReleaseNotes-titleText_set_title", 13);
      Assert.assertEquals("Click To Add a Title", window.find("#id_ReleaseNotes-ReleaseNotes-titleLink_set").asNormalizedText());
      window.click("#id_ReleaseNotes-ReleaseNotes-description");
      // The title reaches the new URL as title=Release+1.0 together with showDescription=true, and
      // it is rendered as the h1.
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/releaseNotes/" + project + "?q=Issue&title=Release+1.0&showDescription=true&showComments=false"));
      Assert.assertEquals("Release 1.0", window.find("h1").asNormalizedText());
      Assert.assertNotNull(window.page.querySelector(".description"));
    }
  }
}
