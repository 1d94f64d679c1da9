/*
 * Checks, as root on a new project, that the Workspace dispatch answers with a 302 redirect to
 * that project's dashboard, and that the dashboard page shows the welcome heading and a Reported
 * by me link into the issue list.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * The Workspace action opens the dashboard of a project: the welcome title and the user's saved searches.
 */
public class DashboardTest extends RestProgram {
  @Test
  public void theWorkspaceOfAProjectIsItsDashboard() throws Exception {
    Browser user = root();
    String project = newProject("root");
    Answer workspace = user.get("/_dispatch/Workspace?projectKey=" + project);
    Assert.assertEquals(302, workspace.status);
    // The Location header is the failure message, so a mismatch shows where the redirect actually
    // went.
    Assert.assertTrue(workspace.header("Location"), workspace.header("Location").endsWith("/dashboard/" + project));

    Page dashboard = user.open("/dashboard/" + project);
    Assert.assertTrue(dashboard.html.contains("<h1 class=\"dashboard__title\">Welcome to JetBrains YouTrack</h1>"));
    Assert.assertTrue(dashboard.html, dashboard.html.contains("<a title=\"Reported by me\" href=\"/issues/"));
  }
}
