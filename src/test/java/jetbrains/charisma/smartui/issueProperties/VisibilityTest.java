package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.junit.Assert;
import org.junit.Test;

public class VisibilityTest extends RunningProgram {
  @Test
  public void restrictsTheIssueToAGroupOfTheCombo() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Secret", TestData.user()));
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));

    String combo = page.event("-Visibility-issueVisibilityCombo:Load");
    String options = page.post(combo, "prefix", "New").body;
    Matcher newUsers = Pattern.compile("\\{text: \"New Users\", id: \"([^\"]+)\"\\}").matcher(options);
    Assert.assertTrue(options, newUsers.find());

    String answer = page.post("-Visibility-issueVisibilityCombo:change", combo.substring(0, combo.indexOf(':')), newUsers.group(1)).body;
    Assert.assertEquals("New Users", inTransaction(() -> PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "permittedGroup")), "name", String.class, null)));
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-Visibility-visibilityWrapper\"") && answer.contains("Visible to group New Users"));
  }
}
