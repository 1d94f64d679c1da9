package jetbrains.charisma.restInternal;

import java.util.List;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class WikiResourceTest extends RestProgram {
  @Test
  public void textIsRenderedWithIssueLinks() throws Exception {
    Browser user = newUser(unique("writer"));
    List<String> issues = newIssues(newProject("root"), 2);
    Answer wiki = user.post("/rest/wiki/wiki/" + issues.get(0) + "?" + Browser.encode("text", "see " + issues.get(1) + " and *bold*"));
    Assert.assertEquals(200, wiki.status);
    Assert.assertTrue(wiki.body, wiki.body.contains("see <a href=\"/issue/" + issues.get(1) + "\" class=\"issue-link\" title=\"Issue 2\">" + issues.get(1) + "</a> and <strong>bold</strong>"));
    Answer wikified = user.send("POST", "/rest/wiki/wikifyText", "application/json", "{\"text\":\"*bold*\"}");
    Assert.assertEquals("{\"name\":\"wikifiedText\",\"value\":\"<div class=\\\"wiki text\\\"><p><strong>bold</strong></p>\\n</div>\"}", wikified.body);
  }

  @Test
  public void anUnknownContextIssueIsNotFoundAndAGuestUnauthorized() throws Exception {
    Assert.assertEquals(404, root().post("/rest/wiki/wiki/" + unique("NONE") + "-1?text=x").status);
    Assert.assertEquals(401, new Browser().send("POST", "/rest/wiki/wikifyText", "application/json", "{\"text\":\"x\"}").status);
  }
}
