/*
 * Checks that logout ends a session: a new user's browser reads the visible groups (200), logout
 * answers 204, and the same read then gets 401.
 */
package jetbrains.charisma.restInternal;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class UserInternalResourceTest extends RestProgram {
  @Test
  public void logoutEndsTheSession() throws Exception {
    Browser browser = newUser(unique("leaving"));
    Assert.assertEquals(200, browser.get("/rest/admin/group/visible").status);
    Assert.assertEquals(204, browser.post("/rest/userInternal/logout").status);
    Assert.assertEquals(401, browser.get("/rest/admin/group/visible").status);
  }
}
