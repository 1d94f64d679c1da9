/*
 * Calls the search suggest, underline and combined endpoints as a newly created user and compares
 * fragments of their JSON bodies. Every such call goes through json, which asks for JSON and fails
 * on any status but 200. Other tests check that a query run on the issue list is suggested
 * afterwards and that a guest gets 401.
 */
package jetbrains.charisma.restInternal;

import java.net.http.HttpRequest;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class SearchResourceTest extends RestProgram {
  @Test
  public void aTypedQueryIsCompletedAndHighlighted() throws Exception {
    Browser user = newUser(unique("searcher"));
    String project = newProject("root");
    // Caret 12 is the end of "project: " (9 characters) plus the first three letters of the
    // project id (9 + 3), so the suggestion must complete the id.
    Answer suggest = json(user, "/rest/search/suggest?" + Browser.encode("query", "project: " + project.substring(0, 3), "caret", "12"));
    Assert.assertTrue(suggest.body, suggest.body.contains("{\"sep\":false,\"o\":\"" + project + "\",\"d\":\"Project " + project + "\""));
    Answer underline = json(user, "/rest/search/underline?" + Browser.encode("query", "nofield: x project: " + project));
    // "nofield" occupies positions 0 to 8 and is marked as an unknown field.
    Assert.assertTrue(underline.body, underline.body.contains("{\"start\":0,\"end\":8,\"styleClass\":\"error\",\"title\":\"Unknown field \\\"nofield\\\"\"}"));
    // The project id starts at 20: "nofield: x " is 11 characters and "project: " adds 9 more.
    Assert.assertTrue(underline.body, underline.body.contains("{\"start\":20,\"end\":" + (20 + project.length()) + ",\"styleClass\":\"field\""));
    // the values of a new project's fields, which no issue holds yet: its bundles' values and the users
    Answer values = json(user, "/rest/search/underline?" + Browser.encode("query", "for: me for: " + unique("nobody") + " assignee: root priority: Show-stopper"));
    // Splitting on the error class yields 2 parts only when exactly one range is an error, so
    // "me", "root" and the priority value must all be accepted.
    Assert.assertTrue(values.body, values.body.contains("Unknown value \\\"nobody") && values.body.split("\"error\"").length == 2);
    // With optionsLimit 1, the body must hold both an underline part and a suggest part for "sta",
    // with the caret at its end (3).
    Answer both = json(user, "/rest/search/underlineAndSuggest?" + Browser.encode("query", "sta", "optionsLimit", "1", "wfId", project));
    Assert.assertTrue(both.body, both.body.startsWith("{\"underline\":{\"query\":\"sta\",\"ranges\":[") && both.body.contains("\"suggest\":{\"query\":\"sta\",\"caret\":3,\"items\":[{\"sep\":false,\"o\":\"state\""));
  }

  @Test
  public void aQueryRunOnTheIssueListIsOfferedAgain() throws Exception {
    Browser user = newUser(unique("recent"));
    // The issue list is opened with a query first; a suggest call for its prefix must then return
    // the whole query.
    user.open("/issues?" + Browser.encode("q", "recent words"));
    Answer suggest = json(user, "/rest/search/suggest?" + Browser.encode("query", "rec", "caret", "3"));
    Assert.assertTrue(suggest.body, suggest.body.contains("\"o\":\"recent words\""));
  }

  @Test
  public void aGuestCannotSearch() throws Exception {
    Assert.assertEquals(401, new Browser().get("/rest/search/suggest?query=pro").status);
  }

  private static Answer json(Browser browser, String path) throws Exception {
    // The Accept header selects a JSON body; the status assertion shows that body when it fails.
    Answer answer = browser.send(HttpRequest.newBuilder(browser.uri(path)).header("Accept", "application/json"));
    Assert.assertEquals(answer.body, 200, answer.status);
    return answer;
  }
}
