/*
 * Tests the issue list of the Issues page as root through a browser Window: searching and its
 * context, page size, detail level and tree view, selection, editing, attaching a file, sorting
 * and hidden fields, the project facet, CSV export and updates arriving on an open page. A
 * class-level setup makes one project led by root with twelve issues, shared by every test; no
 * test adds issues, so the counts of 12 hold in each. Many actions store root's list settings in
 * the profile and search request, so the @After method sets page size, detail level, tree view,
 * the By field and the filter folder back, keeping each test's starting list the same.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.htmlunit.WebResponse;
import org.htmlunit.attachment.Attachment;
import org.htmlunit.attachment.CollectingAttachmentHandler;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlSelect;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 21-30 and 49: the issue list of the Issues page, by clicks and typing.
 * Root's list settings are set back after each test.
 */
public class IssueListTest extends RunningProgram {
  /**
   * The project key, used in paths such as /issues/LIST and in issue ids such as LIST-3.
   */
  private static String key;
  private static Entity project;
  /**
   * The twelve issues in creation order: index i holds "Listed issue " followed by i + 1, so
   * issues[2] is LIST-3.
   */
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
      // n copies i + 1 because the lambda needs an effectively final value; each issue is made in
      // its own transaction.
      final int n = i + 1;
      issues[i] = inTransaction(() -> IssueImpl.constructor(project, "Listed issue " + n, UserImpl.findUser("root")));
    }
  }

  @After
  public void resetRootsListSettings() {
    inTransaction(() -> {
      Entity root = UserImpl.findUser("root");
      // This search request holds the page size, detail level and tree view flag that the tests
      // change.
      UserSearchRequest request = searchRequest(root);
      request.setResultsPerPage(SearchRequestImpl.DEFAULT_PAGE_SIZE);
      request.setDetailLevel(DetailLevelImpl.PROPERTIES.get());
      request.setShowHierarchy(false);
      ((IField) ServiceLocator.getBean("predefinedFieldBy")).setVisible(root, true);
      // Clearing filterFolder undoes the project context chosen in the search test.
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
    // Converts an entity to the id string the page puts in attributes such as iid, data-id and p0;
    // it reads in a transaction.
    return inTransaction(() -> ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value));
  }

  private static Window rootsWindow() throws Exception {
    return new Window().login("root", ROOT_PASSWORD);
  }

  private static int count(String text, String part) {
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void aTypedSearchRunsAndItsContextIsStoredInTheProfile() throws Exception {
    try (Window window = rootsWindow()) {
      window.open("/issues");
      window.type("[cn$='-searchField']", "Listed");
      // Key code 13 is Enter, which runs the typed search.
      window.press("[cn$='-searchField']", 13);
      Assert.assertTrue(window.text(), window.text().contains("Found 12 issues"));
      // the context combo: the project chosen
      window.click("[cn$='-filterFolder'] input");
      // Picking the project in the context combo moves to the project's path with the query kept,
      // and stores the project as the profile's filterFolder.
      window.click(".combobox-item[data-id='" + id(project) + "']");
      Assert.assertTrue(window.page.getUrl().toString(), window.page.getUrl().toString().endsWith("/issues/" + key + "?q=Listed"));
      Assert.assertEquals(project, inTransaction(() -> AssociationSemantics.getToOne(AssociationSemantics.getToOne(UserImpl.findUser("root"), "profile"), "filterFolder")));
      // nothing found in the project: search in everything
      window.open("/issues/" + key + "?q=zzzz");
      // findGlobal goes back to all issues with the same query and clears filterFolder.
      window.click("[cn$='-findGlobal']");
      Assert.assertTrue(window.page.getUrl().toString(), window.page.getUrl().toString().endsWith("/issues?q=zzzz"));
      Assert.assertNull(inTransaction(() -> AssociationSemantics.getToOne(AssociationSemantics.getToOne(UserImpl.findUser("root"), "profile"), "filterFolder")));
    }
  }

  @Test
  public void thePageSizeIsStoredAndTheListShowsThatManyIssues() throws Exception {
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      // All twelve fit on the first page with the default page size.
      Assert.assertEquals(12, window.page.querySelectorAll(".issueContainer").size());
      ((HtmlSelect) window.find("[cn$='-issuesPerPage']")).setSelectedAttribute("10", true);
      window.settle();
      Assert.assertEquals(10, (int) inTransaction(() -> rootsSearchRequest().getResultsPerPage()));
      Assert.assertEquals(10, window.page.querySelectorAll(".issueContainer").size());
      window.click("[cn$='-lastPageLink']");
      // The last page's URL carries p=10, skipping the first ten, and shows the remaining 12 - 10
      // = 2.
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/issues/" + key + "?q=&p=10"));
      Assert.assertEquals(2, window.page.querySelectorAll(".issueContainer").size());
    }
  }

  @Test
  public void anIssueIsExpandedAndTheDetailLevelAndTheTreeViewAreStoredAndTheListIsShownSo() throws Exception {
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      window.click(".issueContainer[iid='" + id(issues[0]) + "'] .toggleDescrAnchor");
      // Finding the container with the issue-expanded class is the check that the description
      // opened.
      window.find(".issueContainer[iid='" + id(issues[0]) + "'].issue-expanded");

      window.click("[cn$='-detailLevelSelect']");
      // The SUMMARY entry is picked by its id in p0; it is stored as the detail level, and all
      // twelve issues are then drawn as one-line containers.
      window.click(".sb-change-dl-btn[p0='" + id(inTransaction(() -> DetailLevelImpl.SUMMARY.get())) + "']");
      Assert.assertEquals(inTransaction(() -> DetailLevelImpl.SUMMARY.get()), inTransaction(() -> rootsSearchRequest().getDetailLevel()));
      Assert.assertEquals(12, window.page.querySelectorAll(".issueContainer_oneline").size());

      window.click("[cn$='-detailLevelSelect']");
      // Turning on the tree view stores showHierarchy as true, and the list then draws hierarchy
      // elements whose id contains the issue's id.
      window.click("[cn$='-showHierarchy']");
      Assert.assertTrue(inTransaction(() -> rootsSearchRequest().isShowHierarchy()));
      window.find("[id*='-il-ih_" + id(issues[0]) + "']");
    }
  }

  @Test
  public void allIssuesOfThePageAndThenAllFoundIssuesAreSelected() throws Exception {
    inTransaction(() -> {
      // A page size of 10 makes select-all cover fewer than the twelve found, so selecting all
      // found issues is a separate, larger step.
      rootsSearchRequest().setResultsPerPage(10);
      return null;
    });
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      window.click("[cn$='-selectAllCheckbox']");
      Assert.assertEquals(10, window.page.querySelectorAll(".issue-controls input:checked").size());
      Assert.assertTrue(window.text(), window.text().contains("You have selected 10 issues that are displayed on this page"));
      window.click("[cn$='-selectAllIssues']");
      Assert.assertTrue(window.text(), window.text().contains("All 12 found issues selected"));
      // The page script's own flag must agree with the message.
      Assert.assertEquals(true, window.page.executeJavaScript("issues.issuesList.allFoundIssuesAreSelected").getJavaScriptResult());
      window.click("[cn$='-clearAllIssuesSelection']");
      Assert.assertEquals(0, window.page.querySelectorAll("input:checked").size());
      // Clearing unticks every checkbox and removes the selection message.
      Assert.assertFalse(window.text(), window.text().contains("selected"));
    }
  }

  @Test
  public void theTickedIssueOpensForEditingOnItsPage() throws Exception {
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      window.click(".issueContainer[iid='" + id(issues[2]) + "'] .issue-controls input");
      window.click("[cn$='-editIssue']");
      // Ticking the third issue and pressing edit opens LIST-3 with ?edit on its own page.
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/issue/" + key + "-3?edit"));
      Assert.assertTrue(window.text().contains("Listed issue 3"));
    }
  }

  @Test
  public void aFileIsAttachedFromTheToolbarToTheTickedIssue() throws Exception {
    // A real file in a temporary directory is needed, because the file input takes a File.
    File file = new File(Files.createTempDirectory("attach").toFile(), "notes.txt");
    Files.writeString(file.toPath(), "some notes");
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      window.click(".issueContainer[iid='" + id(issues[5]) + "'] .issue-controls input");
      window.click("[cn$='-addFileMenu']");
      window.click("[cn$='-fileItem'][p0='UPLOAD_FILE']");
      // the page's script has put its file input in the page and clicked it: the user picks the file
      HtmlFileInput input = (HtmlFileInput) window.find("input[type=file]");
      input.setFiles(file);
      window.settle();
      Entity attachment = inTransaction(() -> QueryOperations.getFirst(AssociationSemantics.getToMany(issues[5], "attachments")));
      // The ticked issue, issues[5], gets the attachment, and its stored content equals the file's
      // text.
      Assert.assertEquals("some notes", inTransaction(() -> PrimitiveAssociationSemantics.getBlobAsString(attachment, "content")));
      // the issue is shown anew, with its paper clip
      window.find(".issueContainer[iid='" + id(issues[5]) + "'] .issue-attachment-link");
    }
  }

  @Test
  public void theSortChosenInTheSettingsSearchesAgainAndHiddenFieldsAreStored() throws Exception {
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      window.click("[cn$='-sortByLink']");
      window.click("[cn$='-unsortedLink'][title='Sort by reporter']");
      window.click("[cn$='-saveViewSettings']");
      // Saving applies the reporter sort and searches again, with "sort by: reporter asc"
      // URL-encoded in q.
      Assert.assertTrue(window.page.getUrl().toString(), window.page.getUrl().toString().endsWith("/issues/" + key + "?q=sort+by%3A+reporter+asc"));
      Assert.assertTrue(window.text(), window.text().contains("Found 12 issues"));

      // the toolbar's settings: By unticked hides the reporter of every issue
      Assert.assertEquals(12, window.page.querySelectorAll(".issueContainer [title^='Reported by']").size());
      window.click("[cn$='-viewSettings']");
      window.click("[cn$='-closeViewSettingsDlg']");
      // Closing dismisses the dialog without saving, and it is removed from the page.
      Assert.assertNull(window.page.querySelector("[cn$='-viewSettingsDlg']"));
      window.click("[cn$='-viewSettings']");
      window.click("[cn$='-visibilityCheckbox1Label'][title='By']");
      window.click("[cn$='-saveViewSettings']");
      // Unticking By and saving stores the field as hidden for root and takes the reporter off
      // every issue.
      Assert.assertFalse(inTransaction(() -> ((IField) ServiceLocator.getBean("predefinedFieldBy")).isVisible(UserImpl.findUser("root"))));
      Assert.assertEquals(0, window.page.querySelectorAll(".issueContainer [title^='Reported by']").size());
    }
  }

  @Test
  public void theFacetOfTheProjectCountsTheFoundIssues() throws Exception {
    // a user of no tags, whose toolbar has no tag combo
    String login = inTransaction(() -> PrimitiveAssociationSemantics.get(TestData.user(), "login", String.class, null));
    try (Window window = new Window().login(login, ROOT_PASSWORD)) {
      window.open("/issues?q=Listed");
      window.click("[id$='-fb-filtersSideBarTitleDiv']");
      window.click("#filterLi_toggler_project");
      // The facet's entries load in the background: up to 50 waits of 100 ms, about 5 s, until an
      // item appears.
      for (int tick = 0; tick < 50 && window.page.querySelector("#filterLi_project li") == null; tick++) {
        window.client.waitForBackgroundJavaScript(100);
      }
      // The first project entry is LIST with a count of 12, and clicking it keeps all twelve
      // found.
      Assert.assertEquals(key, window.find("#filterLi_project li a").asNormalizedText());
      Assert.assertEquals("12", window.find("#filterLi_project li .vert-list-item-counter").asNormalizedText());
      window.click("#filterLi_project li a");
      Assert.assertTrue(window.text(), window.text().contains("Found 12 issues"));
    }
  }

  @Test
  public void theFoundIssuesAreExportedAsCsv() throws Exception {
    try (Window window = rootsWindow()) {
      List<Attachment> downloads = new ArrayList<Attachment>();
      // Collecting downloads instead of opening them lets the test read the CSV response.
      window.client.setAttachmentHandler(new CollectingAttachmentHandler(downloads));
      window.open("/issues/" + key);
      window.click("[cn$='-reports']");
      window.click("[cn$='-export'][p0='text/csv']");
      Assert.assertEquals(1, downloads.size());
      WebResponse csv = downloads.get(0).getPage().getWebResponse();
      Assert.assertTrue(csv.getContentType().startsWith("text/csv"));
      String body = csv.getContentAsString();
      Assert.assertTrue(body.startsWith("Issue Id,Project,Summary,Reporter,Created,Updated,Resolved"));
      // A header line plus twelve issues gives 13 lines when split on CRLF.
      Assert.assertEquals(13, body.split("\r\n").length);
      // A row starts with the issue id, the project name and the summary, then the reporter.
      Assert.assertTrue(body.contains(key + "-7,Listed,Listed issue 7,"));
    }
  }

  @Test
  public void theOpenListShowsAnIssueChangedElsewhere() throws Exception {
    try (Window window = rootsWindow()) {
      window.open("/issues/" + key);
      inTransaction(() -> {
        // The rename is made in the store, outside the page, while the list is open.
        PrimitiveAssociationSemantics.set(issues[4], "summary", "Listed issue 5 renamed", String.class);
        return null;
      });
      // the page's ticker (every 5 s) brings the change
      for (int wait = 0; wait < 40 && !(window.text().contains("Listed issue 5 renamed")); wait++) {
        Thread.sleep(250);
      }
      Assert.assertTrue(window.text(), window.text().contains("Listed issue 5 renamed"));
    }
  }
}
