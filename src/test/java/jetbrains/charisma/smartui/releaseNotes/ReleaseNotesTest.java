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
 * Job 17: the release notes list the issues the query finds, grouped by their Type; a click on "Show description"
 * opens them again with the descriptions.
 */
public class ReleaseNotesTest extends RestProgram {
  private static void setType(final String issueId, final String type) {
    inTransaction(() -> {
      Entity issue = IssueImpl.fromId(issueId);
      SuppliedField issueType = (SuppliedField) ServiceLocator.getBean("issueType");
      Entity field = issueType.getProjectField(issue);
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
    Browser root = root();
    Page untyped = root.open("/releasenotes/" + project + "?q=Issue");
    for (String id : ids) {
      Assert.assertTrue(untyped.html, untyped.html.contains(">" + id + "</a> Issue"));
    }

    setType(ids.get(0), "Feature");
    setType(ids.get(2), "Bug");
    Page notes = root.open("/releasenotes/" + project + "?q=Issue");
    String body = notes.html;
    int bug = body.indexOf("<dt class=\"rn-type\">Bug</dt>");
    int feature = body.indexOf("<dt class=\"rn-type\">Feature</dt>");
    Assert.assertTrue(body, 0 < bug && bug < body.indexOf(">" + ids.get(2) + "<") && body.indexOf(">" + ids.get(2) + "<") < feature && feature < body.indexOf(">" + ids.get(0) + "<"));
    Assert.assertFalse(body.contains("class=\"description\""));

    Answer click = notes.post("-description:click");
    String again = "/releaseNotes/" + project + "?q=Issue&showDescription=true&showComments=false";
    Assert.assertTrue(click.body, click.body.contains("Webr.Event.redirect(\"" + again + "\");"));
    Assert.assertTrue(root.open(again).html.contains("Issue 1<div class=\"description\">"));
  }
}
