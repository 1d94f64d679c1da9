/*
 * Posts wiki markup to the wiki rendering endpoints and checks the returned HTML: text rendered in
 * an issue's context, the wikifyText JSON call, and the answers for an unknown context issue or a
 * guest. One test covers many markup constructs at once. It also shows that an issue whose only
 * permitted reader is root stays plain text for another user but is linked for root.
 */
package jetbrains.charisma.restInternal;

import java.util.Collections;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

public class WikiResourceTest extends RestProgram {
  @Test
  public void textIsRenderedWithIssueLinks() throws Exception {
    Browser user = newUser(unique("writer"));
    List<String> issues = newIssues(newProject("root"), 2);
    // The text is sent as a query parameter with the first issue as context; the second issue's id
    // inside it must become an issue-link anchor titled "Issue 2".
    Answer wiki = user.post("/rest/wiki/wiki/" + issues.get(0) + "?" + Browser.encode("text", "see " + issues.get(1) + " and *bold*"));
    Assert.assertEquals(200, wiki.status);
    Assert.assertTrue(wiki.body, wiki.body.contains("see <a href=\"/issue/" + issues.get(1) + "\" class=\"issue-link\" title=\"Issue 2\">" + issues.get(1) + "</a> and <strong>bold</strong>"));
    Answer wikified = user.send("POST", "/rest/wiki/wikifyText", "application/json", "{\"text\":\"*bold*\"}");
    // wikifyText takes a JSON body and answers with a name/value pair whose value is the HTML
    // inside a wiki text div; the whole body is compared exactly.
    Assert.assertEquals("{\"name\":\"wikifiedText\",\"value\":\"<div class=\\\"wiki text\\\"><p><strong>bold</strong></p>\\n</div>\"}", wikified.body);
  }

  @Test
  public void theHelpsConstructsAreRenderedAndAHiddenIssueIsNotLinked() throws Exception {
    Browser user = newUser(unique("reader"));
    final List<String> issues = newIssues(newProject("root"), 2);
    // setPermitted, given no groups and root as the only user, restricts the second issue before
    // anything is rendered.
    inTransaction(() -> {
      Entity hidden = IssueImpl.fromId(issues.get(1));
      ((IssueImpl) DnqUtils.getPersistentClassInstance(hidden, "Issue")).setPermitted(Collections.<Entity>emptyList(), Collections.singletonList(UserImpl.findRoot()), hidden);
      return null;
    });
    // The text mixes bold, monospace, a list, a table, code, an external link, noformat, raw html
    // and both issue ids; each construct is checked below by one expected HTML fragment.
    String text = "*bold* and {monospace}mono{monospace}\n* first\n* second\n\n||a||b||\n|1|2|\n\n{code}x < y{code}\n" +
        "[Sample Company|http://company.example]\n{noformat}*not bold*{noformat}\n{html}<b>as is</b>{html}\nsee " + issues.get(0) + " and " + issues.get(1);
    Answer wiki = user.post("/rest/wiki/wiki/" + issues.get(0) + "?" + Browser.encode("text", text));
    Assert.assertEquals(200, wiki.status);
    // Every fragment must appear; the last shows that the hidden issue's id stays unlinked for
    // this user up to the paragraph end.
    for (String html : new String[]{"<strong>bold</strong> and <code class=\"wiki-monospace\">mono</code>", "<ul>\n<li>first</li>\n<li>second</li>\n</ul>",
        "<table class=\"wiki-table\">\n<tr><th>a</th><th>b</th></tr>\n<tr><td>1</td><td>2</td></tr>\n</table>", "<pre class=\"wikicode\"><code>x &lt; y</code></pre>",
        "<a href=\"http://company.example\" class=\"external-link\" rel=\"nofollow\">Sample Company</a>", "<pre class=\"wiki-noformat\">*not bold*</pre>", "<b>as is</b>",
        "see <a href=\"/issue/" + issues.get(0) + "\" class=\"issue-link\" title=\"Issue 1\">" + issues.get(0) + "</a> and " + issues.get(1) + "</p>"}) {
      Assert.assertTrue(wiki.body, wiki.body.contains(html));
    }
    // Root may read the hidden issue, so here its id is linked; the quotes appear escaped because
    // the HTML sits inside a JSON string.
    Answer wikified = root().send("POST", "/rest/wiki/wikifyText", "application/json", "{\"text\":\"" + issues.get(1) + "\"}");
    Assert.assertTrue(wikified.body, wikified.body.contains("<a href=\\\"/issue/" + issues.get(1) + "\\\""));
  }

  @Test
  public void anUnknownContextIssueIsNotFoundAndAGuestUnauthorized() throws Exception {
    // A context id with a prefix that matches no project gives 404, and a guest calling wikifyText
    // gets 401.
    Assert.assertEquals(404, root().post("/rest/wiki/wiki/" + unique("NONE") + "-1?text=x").status);
    Assert.assertEquals(401, new Browser().send("POST", "/rest/wiki/wikifyText", "application/json", "{\"text\":\"x\"}").status);
  }
}
