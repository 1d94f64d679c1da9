package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 21-25 and 27-30: the issue list of the Issues page, its handlers posted as the page's script posts them.
 * Root's list settings are set back after each test.
 */
public class IssueListTest extends RunningProgram {
  private static String key;
  private static Entity project;
  private static Entity[] issues;

  @BeforeClass
  public static void createIssues() {
    key = "LIST";
    project = inTransaction(() -> {
      Entity root = UserImpl.findUser("root");
      Entity created = ProjectImpl.constructor("Listed", key);
      DirectedAssociationSemantics.setToOne(created, "leader", root);
      return created;
    });
    issues = new Entity[12];
    for (int i = 0; i < issues.length; i++) {
      final int n = i + 1;
      issues[i] = inTransaction(() -> IssueImpl.constructor(project, "Listed issue " + n, UserImpl.findUser("root")));
    }
  }

  @After
  public void resetRootsListSettings() {
    inTransaction(() -> {
      Entity root = UserImpl.findUser("root");
      UserSearchRequest request = searchRequest(root);
      request.setResultsPerPage(SearchRequestImpl.DEFAULT_PAGE_SIZE);
      request.setDetailLevel(DetailLevelImpl.PROPERTIES.get());
      request.setShowHierarchy(false);
      ((IField) ServiceLocator.getBean("predefinedFieldBy")).setVisible(root, true);
      DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(root, "profile"), "filterFolder", null);
      return null;
    });
  }

  private static UserSearchRequest searchRequest(Entity user) {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(user);
  }

  private static UserSearchRequest rootsSearchRequest() {
    return searchRequest(UserImpl.findUser("root"));
  }

  private static String id(Object value) {
    return inTransaction(() -> ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value));
  }

  private static Page rootOpens(String path) throws Exception {
    return new Browser().login("root", ROOT_PASSWORD).open(path);
  }

  private static int count(String text, String part) {
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void aSearchInAnotherContextIsStoredInTheProfileAndRedirects() throws Exception {
    Page page = rootOpens("/issues?q=Listed");
    Assert.assertTrue(page.html.contains("Found 12 issues"));
    Answer answer = page.post(":methodCall_changeContext", "__param__folder", id(project));
    Assert.assertTrue(answer.body, answer.body.contains("Webr.Event.redirect(\"/issues/" + key));
    Assert.assertEquals(project, inTransaction(() -> AssociationSemantics.getToOne(AssociationSemantics.getToOne(UserImpl.findUser("root"), "profile"), "filterFolder")));
    answer = rootOpens("/issues/" + key).post("-ic:methodCall_searchInEverything");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.Event.redirect(\"/issues?q="));
    Assert.assertNull(inTransaction(() -> AssociationSemantics.getToOne(AssociationSemantics.getToOne(UserImpl.findUser("root"), "profile"), "filterFolder")));
  }

  @Test
  public void thePageSizeIsStoredAndTheListShowsThatManyIssues() throws Exception {
    Page page = rootOpens("/issues/" + key);
    String itemEvent = ":methodCall_toggleExpandIssue";
    Assert.assertEquals(12, count(page.html, itemEvent + "\\n") + count(page.html, itemEvent + "\")"));
    Answer answer = page.post("-bb-issuesPerPage:change", page.event("-bb-issuesPerPage:change").replace(":change", ""), "10");
    Assert.assertEquals(10, (int) inTransaction(() -> rootsSearchRequest().getResultsPerPage()));
    Assert.assertEquals(10, count(answer.body, "issueContainer "));
    answer = page.post("-bb-lastPageLink:click");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.Event.redirect(\"/issues/" + key + "?q=&p=10\")"));
    Assert.assertTrue(rootOpens("/issues/" + key + "?p=10").html.contains("Listed issue"));
  }

  @Test
  public void theDetailLevelAndTheTreeViewAreStoredAndTheListIsShownSo() throws Exception {
    Page page = rootOpens("/issues/" + key);
    Answer answer = page.post("-ic:methodCall_changeDetailLevel", "__param__level", id(inTransaction(() -> DetailLevelImpl.SUMMARY.get())), "__param__shouldForceRefresh", "true");
    Assert.assertEquals(inTransaction(() -> DetailLevelImpl.SUMMARY.get()), inTransaction(() -> rootsSearchRequest().getDetailLevel()));
    Assert.assertTrue(answer.body.contains("issueContainer_oneline"));
    answer = page.post("-tb-vm-showHierarchy:click");
    Assert.assertTrue(inTransaction(() -> rootsSearchRequest().isShowHierarchy()));
    Assert.assertTrue(answer.body.contains("-il-ih_" + id(issues[0])));
    answer = rootOpens("/issues/" + key).post("-i_" + id(issues[0]) + ":methodCall_toggleExpandIssue", "__param__marked", "true");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.cmd.replace(\"id_") && answer.body.contains("Listed issue 1"));
  }

  @Test
  public void allFoundIssuesAreSelectedBeyondThePage() throws Exception {
    inTransaction(() -> {
      rootsSearchRequest().setResultsPerPage(10);
      return null;
    });
    Page page = rootOpens("/issues/" + key);
    Answer answer = page.post("-ic:methodCall_onSelectAll", "__param__issuesOnPageCount", "10");
    Assert.assertTrue(answer.body, answer.body.contains("You have selected 10 issues that are displayed on this page"));
    answer = page.post("-sai-selectAllIssues:click");
    Assert.assertTrue(answer.body, answer.body.contains("All 12 found issues selected"));
    Assert.assertTrue(answer.body.contains("issues.issuesList.allFoundIssuesAreSelected = true;"));
    answer = page.post("-sai-clearAllIssuesSelection:click");
    Assert.assertTrue(answer.body.contains("issues.issuesList.clearSelectedAll();"));
  }

  @Test
  public void anIssueOpensForEditingOnItsPage() throws Exception {
    Browser root = new Browser().login("root", ROOT_PASSWORD);
    Answer answer = root.open("/issues/" + key).post("-il:methodCall_toggleIssueEditMode", "__param__i", id(issues[2]));
    Assert.assertTrue(answer.body, answer.body.contains("Webr.Event.redirect(\"/issue/" + key + "-3?edit\")"));
    Assert.assertTrue(root.open("/issue/" + key + "-3?edit").html.contains("Listed issue 3"));
  }

  @Test
  public void theSortChosenInTheSettingsSearchesAgainAndHiddenFieldsAreStored() throws Exception {
    Page page = rootOpens("/issues/" + key);
    String by = id(ServiceLocator.getBean("predefinedFieldBy"));
    page.post("-sl-sortByLink:click");
    page.post("-vsd-sp-unsortedLink:click", "p0", by);
    Answer answer = page.post("-vsd:methodCall_save");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.Event.redirect(\"/issues/" + key + "?q=sort+by%3A+reporter+asc\")"));
    Assert.assertTrue(rootOpens("/issues/" + key + "?q=sort+by%3A+reporter+asc").html.contains("Found 12 issues"));

    page.post("-tb-viewSettings:click");
    // the browser posts every checkbox of the dialog: By unchecked
    String checkbox = page.event("-vsd:methodCall_save").replace(":methodCall_save", "-vp-visibilityCheckbox1_");
    List<String> form = new ArrayList<String>();
    for (Matcher m = Pattern.compile("name=\"(" + Pattern.quote(checkbox) + "[^\"]*)\"").matcher(page.html); m.find(); ) {
      form.addAll(Arrays.asList(m.group(1), m.group(1).equals(checkbox + by) ? "false" : "true"));
    }
    Assert.assertTrue(form.toString(), form.contains(checkbox + by));
    answer = page.post("-vsd:methodCall_save", form.toArray(new String[0]));
    Assert.assertFalse(inTransaction(() -> ((IField) ServiceLocator.getBean("predefinedFieldBy")).isVisible(UserImpl.findUser("root"))));
    Assert.assertTrue(answer.body.contains("Webr.cmd.replace(\"id_" + page.event("-ic:methodCall_searchInEverything").replace(":methodCall_searchInEverything", "-issuesContent")));
  }

  @Test
  public void theFacetOfTheProjectCountsTheFoundIssues() throws Exception {
    // a user of no tags, whose toolbar has no tag combo
    String login = inTransaction(() -> PrimitiveAssociationSemantics.get(TestData.user(), "login", String.class, null));
    try (Window window = new Window().login(login, ROOT_PASSWORD)) {
      window.open("/issues?q=Listed");
      window.click("[id$='-fb-filtersSideBarTitleDiv']");
      window.click("#filterLi_toggler_project");
      for (int tick = 0; tick < 50 && window.page.querySelector("#filterLi_project li") == null; tick++) {
        window.client.waitForBackgroundJavaScript(100);
      }
      Assert.assertEquals(key, window.find("#filterLi_project li a").asNormalizedText());
      Assert.assertEquals("12", window.find("#filterLi_project li .vert-list-item-counter").asNormalizedText());
      window.click("#filterLi_project li a");
      Assert.assertTrue(window.text(), window.text().contains("Found 12 issues"));
    }
  }

  @Test
  public void theFoundIssuesAreExportedAsCsv() throws Exception {
    Browser root = new Browser().login("root", ROOT_PASSWORD);
    Page page = root.open("/issues/" + key);
    Assert.assertTrue(page.html.contains("p0=\"text/csv\""));
    Answer answer = page.post("-sl-export:click", "p0", "text/csv");
    Matcher url = Pattern.compile("Webr\\.Event\\.redirect\\(\"([^\"]*)\"").matcher(answer.body);
    Assert.assertTrue(answer.body, url.find());
    Answer csv = root.get(url.group(1));
    Assert.assertEquals(200, csv.status);
    Assert.assertTrue(csv.header("Content-Type").startsWith("text/csv"));
    Assert.assertTrue(csv.body.startsWith("Issue Id,Project,Summary,Reporter,Created,Updated,Resolved"));
    Assert.assertEquals(13, csv.body.split("\r\n").length);
    Assert.assertTrue(csv.body.contains(key + "-7,Listed,Listed issue 7,"));
  }

  @Test
  public void theActionsToolbarIsRefreshedFromTheProviders() throws Exception {
    Page page = rootOpens("/issues/" + key);
    Assert.assertTrue(page.html.contains("Command Dialog"));
    Answer answer = page.post("-ctas:methodCall_refreshActions");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.cmd.replace(\"commandMenuActions\""));
  }

  @Test
  public void anotherWindowIsRefreshedWhenTagsOrItsIssuesChange() throws Exception {
    Page other = rootOpens("/issues/" + key);
    Page page = rootOpens("/issues/" + key);
    String tag = "live" + System.nanoTime();
    page.post("-tsb-createTag:click");
    String dialog = page.event("-ct:methodCall_save").replace(":methodCall_save", "");
    page.post("-ct:methodCall_save", dialog + "-tagName", tag, dialog + "-pinnedCheckbox", "true", dialog + "-uncheckOnResolve", "false");
    inTransaction(() -> {
      PrimitiveAssociationSemantics.set(issues[4], "summary", "Listed issue 5 renamed", String.class);
      return null;
    });
    Thread.sleep(500);
    Answer answer = other.post("-s-countIssuesTicker:tick");
    Assert.assertTrue(answer.body, answer.body.contains(tag));
    Assert.assertTrue(answer.body.contains("Listed issue 5 renamed"));
  }
}
