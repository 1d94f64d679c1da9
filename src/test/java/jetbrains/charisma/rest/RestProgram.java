package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.junit.Assert;

/**
 * The program with the data the REST tests make through its admin API: users, projects, and issues (no REST call
 * creates those, so TestData does).
 */
public abstract class RestProgram extends RunningProgram {
  /**
   * Every login, group and project id in these tests comes from here.
   */
  protected static String unique(String prefix) {
    return TestData.unique(prefix);
  }

  protected static Browser root() throws Exception {
    return new Browser().login("root", ROOT_PASSWORD);
  }

  /**
   * This sends a PUT with an empty text body; the admin calls take their fields from the query
   * string instead.
   */
  protected static Answer put(Browser browser, String path) throws Exception {
    return browser.send("PUT", path, "text/plain", "");
  }

  // a user made by root, signed in; it has only what the groups of new users give
  protected static Browser newUser(String login) throws Exception {
    // The password is derived from the login: login x gets "pw-x", which the sign-in below
    // repeats.
    Answer created = put(root(), "/rest/admin/user/" + login + "?" + Browser.encode("email", login + "@example.com", "password", "pw-" + login));
    // 201 means created; on failure the body becomes the message.
    Assert.assertEquals(created.body, 201, created.status);
    return new Browser().login(login, "pw-" + login);
  }

  protected static String newProject(String lead) throws Exception {
    String id = unique("P");
    Answer created = put(root(), "/rest/admin/project/" + id + "?" + Browser.encode("projectName", "Project " + id, "projectLeadLogin", lead));
    Assert.assertEquals(created.body, 201, created.status);
    return id;
  }

  /**
   * No REST call makes issues, so they are written to the store in one transaction. Ids come back
   * in creation order, so index 0 is "Issue 1"; a count of 0 gives an empty list.
   */
  protected static List<String> newIssues(final String project, final int count) {
    return inTransaction(new _FunctionTypes._return_P0_E0<List<String>>() {
      public List<String> invoke() {
        List<String> ids = new ArrayList<String>();
        for (int i = 1; i <= count; i++) {
          ids.add(TestData.id(TestData.issue(ProjectImpl.findProject(project), "Issue " + i, UserImpl.findRoot())));
        }
        return ids;
      }
    });
  }
}
