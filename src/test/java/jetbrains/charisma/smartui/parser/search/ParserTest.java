/*
 * Once per class, createIssues builds a project of four issues reported by one fresh user. Two are
 * crashes assigned to that user, one of them resolved; one has a description and one has a
 * comment. A second project gets one more assigned crash. The static fields hold both project keys
 * and that user's login. The tests send queries to the /issues page and to the REST underline
 * endpoint and check the counts, issue ids and error texts that come back.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.http.HttpRequest;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries typed on the issues page and highlighted over REST, beyond what IssueListTest and
 * SearchResourceTest type: several terms, "for: me" with an assignee, free words found in descriptions and comments,
 * and a mistake the page reports.
 */
public class ParserTest extends RunningProgram {
  private static String key;
  private static String other;
  private static String assignee;

  @BeforeClass
  public static void createIssues() {
    key = TestData.unique("SEARCH");
    other = TestData.unique("ELSE");
    assignee = inTransaction(() -> {
      Entity user = TestData.user();
      Entity project = TestData.project(key);
      // Creation order matters: the fourth issue created, "Toolbar", is the one the flickering
      // test expects as key-4.
      assign(TestData.issue(project, "Crash on save", user), user);
      Entity resolved = TestData.issue(project, "Crash on load", user);
      assign(resolved, user);
      // Setting a resolved time marks "Crash on load" resolved, so #unresolved keeps 3 of key's 4
      // issues.
      PrimitiveAssociationSemantics.set(resolved, "resolved", System.currentTimeMillis(), Long.class);
      Entity described = TestData.issue(project, "Slow start", user);
      PrimitiveAssociationSemantics.set(described, "description", "The splash screen hangs", String.class);
      Entity commented = TestData.issue(project, "Toolbar", user);
      TestData.comment(commented, user, "Flickering when resized");
      assign(TestData.issue(TestData.project(other), "Crash elsewhere", user), user);
      // The login is returned because this user logs in with ROOT_PASSWORD for the "for: me"
      // query.
      return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, null);
    });
  }

  private static void assign(Entity issue, Entity user) {
    // Sets the issue's Assignee custom field to the user through the field's prototype.
    Entity prototype = CustomFieldPrototypeImpl.find("Assignee");
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, user, prototype);
  }

  private static String found(Browser browser, String query) throws Exception {
    // Browser.encode builds the q parameter so that the spaces, colons and # of a query survive in
    // the URL.
    return browser.open("/issues?" + Browser.encode("q", query)).html;
  }

  @Test
  public void termsOfAQueryMustAllHold() throws Exception {
    Browser root = new Browser().login("root", ROOT_PASSWORD);
    String page = found(root, "project: " + key + " #unresolved");
    // Three of the four: every issue of key's project except the resolved "Crash on load".
    Assert.assertTrue(page, page.contains("Found 3 issues"));
    Assert.assertFalse(page.contains("Crash on load"));
    page = found(new Browser().login(assignee, ROOT_PASSWORD), "for: me #unresolved");
    // As the assignee, "for: me #unresolved" finds the two unresolved assigned crashes, one per
    // project: key-1 and other-1.
    Assert.assertTrue(page, page.contains("Found 2 issues"));
    Assert.assertTrue(page.contains(key + "-1") && page.contains(other + "-1"));
  }

  @Test
  public void freeWordsAreFoundInDescriptionsAndComments() throws Exception {
    Browser root = new Browser().login("root", ROOT_PASSWORD);
    String page = found(root, "splash");
    // "splash" occurs only in the description of "Slow start", not in any summary.
    Assert.assertTrue(page, page.contains("Found 1 issue") && page.contains("Slow start"));
    page = found(root, "project: " + key + " flickering");
    Assert.assertTrue(page, page.contains("Found 1 issue") && page.contains(key + "-4"));
  }

  @Test
  public void aMistakeIsReportedOnThePageAndUnderlined() throws Exception {
    Browser root = new Browser().login("root", ROOT_PASSWORD);
    String page = found(root, "project: " + key + " #nosuchvalue");
    // The page HTML-escapes the quotes of the error message.
    Assert.assertTrue(page, page.contains("Unknown value &quot;nosuchvalue&quot;"));
    String query = "for: me #unresolved project: NOSUCH";
    Answer underline = root.send(HttpRequest.newBuilder(root.uri("/rest/search/underline?" + Browser.encode("query", query))).header("Accept", "application/json"));
    // Offsets traced on "for: me #unresolved project: NOSUCH": "NOSUCH" runs from 29 to 35 (six
    // characters), and 5 to 7 covers "me".
    Assert.assertTrue(underline.body, underline.body.contains("{\"start\":29,\"end\":35,\"styleClass\":\"error\",\"title\":\"Unknown value \\\"NOSUCH\\\" of \\\"project\\\"\"}"));
    Assert.assertTrue(underline.body, underline.body.contains("{\"start\":5,\"end\":7,\"styleClass\":\"field\""));
  }
}
