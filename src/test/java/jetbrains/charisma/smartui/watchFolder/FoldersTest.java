/*
 * Tests saved searches and tags of the Issues page's sidebar and header by driving root's browser
 * window and checking the store after each step. createIssues runs once and builds the FOLD
 * project with three issues, kept in issues for the tagging tests. The static helpers find root's
 * folders by name, read properties, and check pinning and tagging, each in its own transaction;
 * rootWindow opens root's window on UNFOUND. Names ending in System.nanoTime keep each test's
 * folders apart in the shared store.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlTextInput;
import org.htmlunit.javascript.host.event.KeyboardEvent;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 31-38: saved searches and tags of the Issues page's sidebar and header, by clicks and typing in a browser that
 * runs the page's scripts.
 */
public class FoldersTest extends RunningProgram {
  /**
   * Besides emptying the page, this is the query that a search saved from it stores: "Unfound".
   */
  private static final String UNFOUND = "/issues?q=Unfound";
  private static String key;
  private static Entity[] issues;

  @BeforeClass
  public static void createIssues() {
    // The key is fixed, so "/issues/FOLD" shows the same three issues in every test.
    key = "FOLD";
    final Entity project = inTransaction(() -> {
      Entity created = ProjectImpl.constructor("Foldered", key);
      DirectedAssociationSemantics.setToOne(created, "leader", UserImpl.findUser("root"));
      return created;
    });
    issues = new Entity[3];
    for (int i = 0; i < issues.length; i++) {
      final int n = i + 1;
      // n is a final copy of the loop index for the lambda, so the summaries run from "Foldered
      // issue 1" to "Foldered issue 3".
      issues[i] = inTransaction(() -> IssueImpl.constructor(project, "Foldered issue " + n, UserImpl.findUser("root")));
    }
  }

  private static String id(Object value) {
    // Converts an entity to the id string that the page puts into element ids and data-id
    // attributes, which is how the selectors below are built.
    return inTransaction(() -> ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value));
  }

  // root's folders of the name
  private static List<Entity> named(final String name, final boolean tags) {
    return inTransaction(() -> {
      Entity root = UserImpl.findUser("root");
      List<Entity> result = new ArrayList<Entity>();
      // With tags set this searches root's tags, otherwise root's own saved searches. Names must
      // match exactly, and every match is collected, so a duplicate name shows up as a list longer
      // than one.
      for (Entity folder : tags ? AssociationSemantics.getToMany(root, "tags") : SavedQueryImpl.getOwn(root)) {
        if (name.equals(PrimitiveAssociationSemantics.get(folder, "name", String.class, null))) {
          result.add(folder);
        }
      }
      return result;
    });
  }

  private static Entity savedSearch(String name) {
    List<Entity> found = named(name, false);
    // null when no saved search has the name, otherwise the first match.
    return found.isEmpty() ? null : found.get(0);
  }

  private static Entity tag(String name) {
    List<Entity> found = named(name, true);
    return found.isEmpty() ? null : found.get(0);
  }

  private static boolean pinned(final Entity folder) {
    // true while the folder is pinned for root.
    return inTransaction(() -> ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isNotUnpinned(UserImpl.findUser("root"), folder));
  }

  private static boolean tagged(final Entity issue, final Entity tag) {
    return inTransaction(() -> {
      // Compares the issue's tags by equals; an issue without tags gives false.
      for (Entity it : AssociationSemantics.getToMany(issue, "tags")) {
        if (it.equals(tag)) {
          return true;
        }
      }
      return false;
    });
  }

  // root's window on an Issues page whose search finds no issue (no list nor its toolbar on it)
  private static Window rootWindow() throws Exception {
    Window window = new Window().login("root", ROOT_PASSWORD);
    window.open(UNFOUND);
    return window;
  }

  // the text of the field selected and deleted, then the text typed
  private static void retype(Window window, String field, String text) throws Exception {
    HtmlTextInput input = (HtmlTextInput) window.find(field);
    // Focusing and selecting first lets Delete remove the whole current text before the new text
    // is typed; an empty text leaves the field empty.
    input.focus();
    input.select();
    window.press(field, KeyboardEvent.DOM_VK_DELETE);
    window.type(field, text);
  }

  private static void createTag(Window window, String name) throws Exception {
    // Opens the tag sidebar's create dialog, types the name and submits it; callers check the
    // message and the store afterwards.
    window.click("[id$='-tsb-createTag']");
    window.type("[id$='-ct-tagName']", name);
    window.click("[id$='-ct-createNewTag']");
  }

  private static String sidebar(Window window, String name) {
    // name is the sidebar's id part: the tests pass "sqsb" for saved searches and "tsb" for tags.
    return window.find("[id$='-" + name + "-watchFoldersSideBar']").asNormalizedText();
  }

  private static String get(final Entity entity, final String property) {
    return inTransaction(() -> PrimitiveAssociationSemantics.get(entity, property, String.class, null));
  }

  @Test
  public void aSearchIsSavedEditedAndDeleted() throws Exception {
    String name = "Saved " + System.nanoTime();
    try (Window window = rootWindow()) {
      window.click("[id$='-sl-saveSearchLink']");
      window.type("[id$='-ewfd-watchFolderName']", name);
      window.click("[id$='-ewfd-saveWatchFolder']");
      Assert.assertTrue(window.text(), window.text().contains("Changes saved"));
      final Entity saved = savedSearch(name);
      // A search saved from UNFOUND stores its query text, "Unfound".
      Assert.assertEquals("Unfound", get(saved, "query"));
      Assert.assertTrue(sidebar(window, "sqsb").contains(name));

      // Cancel (and x) leave it as it was
      String edit = "[id$='-sqsb-wf-WatchFolderMenu-showSettingsDialog_" + id(saved) + "']";
      window.click(edit);
      retype(window, "[id$='-ewfd-watchFolderName']", "Not saved");
      window.click("[id$='-ewfd-cancelWatchFolder']");
      // An empty text is taken as a closed dialog.
      Assert.assertTrue(window.find("[id$='-ewfd-editWatchFolderDlg']").asNormalizedText().isEmpty());
      window.click(edit);
      window.click("[id$='-ewfd-closeEditWatchFolderDlg']");
      // Neither Cancel nor × saves "Not saved".
      Assert.assertEquals(name, get(saved, "name"));

      // renamed, another query, visible for the group chosen in the combo (posted by its id)
      window.click(edit);
      Assert.assertEquals(name, window.find("[id$='-ewfd-watchFolderName']").getAttribute("value"));
      retype(window, "[id$='-ewfd-watchFolderName']", name + " renamed");
      retype(window, "[id$='-ewfd-searchField']", "Unfound issue");
      final Entity allUsers = inTransaction(() -> UserGroupImpl.findUserGroup("All Users"));
      window.click("[id$='-ewfd-visibleForGroup'] input");
      // The combo item is picked by its data-id, the converted id of "All Users", which is the
      // value posted.
      window.click("[id$='-ewfd-visibleForGroup'] li[data-id='" + id(allUsers) + "']");
      window.click("[id$='-ewfd-saveWatchFolder']");
      Assert.assertEquals(name + " renamed", get(saved, "name"));
      Assert.assertEquals("Unfound issue", get(saved, "query"));
      // The share group is read through the WatchFolder persistent class.
      Assert.assertEquals(allUsers, inTransaction(() -> ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).getShareGroup(saved)));

      // deleted once the user confirms
      final List<String> asked = new ArrayList<String>();
      // The handler records each message and returns the true that List.add gives, so the deletion
      // is confirmed.
      window.client.setConfirmHandler((page, message) -> asked.add(message));
      window.click(edit);
      window.click("[cn$='-ewfd-deleteWatchFolder']");
      // Exactly one confirmation is asked, and it names the renamed search.
      Assert.assertEquals(Arrays.asList("Delete saved search \"" + name + " renamed\"?"), asked);
      Assert.assertTrue(window.text(), window.text().contains("Saved search has been deleted"));
      Assert.assertTrue(window.find("[id$='-ewfd-editWatchFolderDlg']").asNormalizedText().isEmpty());
      // The entity is removed from the store, not only from the sidebar.
      Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(saved)));
      Assert.assertFalse(sidebar(window, "sqsb").contains(name));
    }
  }

  @Test
  public void aSearchIsNotSavedWithoutQueryOrName() throws Exception {
    try (Window window = rootWindow()) {
      // With the search field cleared, Save shows an error and opens no dialog.
      retype(window, "#id_SmartUI-sbar-searchField", "");
      window.click("[id$='-sl-saveSearchLink']");
      Assert.assertNotNull(window.page.querySelector(".webr-message-error"));
      Assert.assertTrue(window.find("[id$='-ewfd-editWatchFolderDlg']").asNormalizedText().isEmpty());

      // Reopening UNFOUND restores a query; this time the name is left empty.
      window.open(UNFOUND);
      window.click("[id$='-sl-saveSearchLink']");
      window.click("[id$='-ewfd-saveWatchFolder']");
      Assert.assertTrue(window.text(), window.text().contains("Property name is required"));
      // No saved search of root's has an empty name.
      Assert.assertTrue(named("", false).isEmpty());
    }
  }

  @Test
  public void aTagIsCreatedPinnedAndUnpinnedAndItsSidebarCollapses() throws Exception {
    String name = "tag" + System.nanoTime();
    try (Window window = rootWindow()) {
      createTag(window, name);
      Assert.assertTrue(window.text(), window.text().contains("Tag created"));
      Entity tag = tag(name);
      Assert.assertNotNull(tag);
      // A newly created tag starts pinned.
      Assert.assertTrue(pinned(tag));
      Assert.assertTrue(sidebar(window, "tsb").contains(name));

      String pin = "[id$='-tsb-wf-WatchFolderMenu-pin_" + id(tag) + "']";
      // The pin control toggles: this click unpins, and the same click below pins again.
      window.click(pin);
      Assert.assertFalse(pinned(tag));
      window.open(UNFOUND);
      // An unpinned tag is missing from the sidebar until showAll lists every tag.
      Assert.assertFalse(sidebar(window, "tsb").contains(name));
      window.click("[id$='-tsb-showAll']");
      Assert.assertTrue(sidebar(window, "tsb").contains(name));
      window.click(pin);
      Assert.assertTrue(pinned(tag));

      // the title folds the list at once (the stylesheet hides the list of a section that is not active)
      window.client.getOptions().setCssEnabled(true);
      window.open(UNFOUND);
      window.click("[id$='-tsb-watchFolderSideBarTitle']");
      // The title click both stores the folded state in root's profile and hides the list.
      Assert.assertFalse(inTransaction(() -> ((UserProfileService) ServiceLocator.getBean("userProfileService")).getIssuesListUserProfile(UserImpl.findUser("root")).isTagsExpanded()));
      Assert.assertFalse(window.find("[id$='-tsb-watchFoldersSideBar'] .vert-list-content").isDisplayed());
      window.click("[id$='-tsb-watchFolderSideBarTitle']");
      Assert.assertTrue(inTransaction(() -> ((UserProfileService) ServiceLocator.getBean("userProfileService")).getIssuesListUserProfile(UserImpl.findUser("root")).isTagsExpanded()));
      Assert.assertTrue(window.find("[id$='-tsb-watchFoldersSideBar'] .vert-list-content").isDisplayed());
    }
  }

  @Test
  public void aTagIsNotCreatedTwice() throws Exception {
    String name = "twice" + System.nanoTime();
    try (Window window = rootWindow()) {
      createTag(window, name);
      window.open(UNFOUND);
      createTag(window, name);
      // The second creation with the same name is refused, and only one tag with that name is
      // stored.
      Assert.assertTrue(window.text(), window.text().contains("Tag with the same name already exists"));
      Assert.assertEquals(1, named(name, true).size());
    }
  }

  @Test
  public void aTagNameIsTrimmedAndMayNotHaveRestrictedCharacters() throws Exception {
    String name = "angled" + System.nanoTime();
    try (Window window = rootWindow()) {
      createTag(window, name + "<b>");
      Assert.assertTrue(window.text(), window.text().contains("name should not contain characters <>"));
      // The "<b>" name is refused and nothing is stored under it.
      Assert.assertNull(tag(name + "<b>"));
      window.click("[id$='-ct-cancelNewTag']");
      createTag(window, "  " + name + "  ");
      // The surrounding spaces are trimmed, so the tag is stored under the bare name.
      Assert.assertNotNull(tag(name));
    }
  }

  @Test
  public void aSavedSearchIsNotRenamedToTheNameOfAnother() {
    final String name = "Twin " + System.nanoTime();
    // Both searches are saved through root's search request; the second one is returned.
    final Entity other = inTransaction(() -> {
      UserSearchRequest request = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(UserImpl.findUser("root"));
      request.save(name, "Foldered issue 1");
      return request.save(name + " 2", "Foldered issue 2");
    });
    try {
      inTransaction(() -> {
        // Renaming the second search to the first one's name must throw
        // ConstraintsValidationException out of inTransaction; Assert.fail is reached only if it
        // does not.
        PrimitiveAssociationSemantics.set(other, "name", name, String.class);
        return null;
      });
      Assert.fail();
    } catch (ConstraintsValidationException e) {
      Assert.assertEquals("A saved search with this name already exists(" + name + ")", e.getMessage());
    }
    // After the refused rename, the stored name is unchanged.
    Assert.assertEquals(name + " 2", inTransaction(() -> PrimitiveAssociationSemantics.get(other, "name", String.class, null)));
  }

  /**
   * Sets root's results per page; the caller restores DEFAULT_PAGE_SIZE in finally so later tests
   * see the usual page size.
   */
  private static void rootsPageSize(int size) {
    inTransaction(() -> {
      ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(UserImpl.findUser("root")).setResultsPerPage(size);
      return null;
    });
  }

  @Test
  public void issuesAreTaggedAndUntagged() throws Exception {
    String name = "mark" + System.nanoTime();
    try (Window window = rootWindow()) {
      createTag(window, name);
      Entity tag = tag(name);
      window.open("/issues/" + key);
      // Each row is found by its iid, the converted issue id, and ticked through its checkbox.
      window.click(".issueContainer[iid='" + id(issues[0]) + "'] .issue-controls input");
      window.click(".issueContainer[iid='" + id(issues[1]) + "'] .issue-controls input");
      window.click("[cn$='-userToolbarTags']");
      // Choosing the tag in the toolbar combo tags the ticked issues only, as the next three
      // asserts check.
      window.click(".combobox-item[data-id='" + id(tag) + "']");
      Assert.assertTrue(tagged(issues[0], tag));
      Assert.assertTrue(tagged(issues[1], tag));
      Assert.assertFalse(tagged(issues[2], tag));
      // the ticked rows show the tag at once
      Assert.assertTrue(window.find(".issueContainer[iid='" + id(issues[1]) + "']").asNormalizedText().contains(name));

      // the × of the tag in a row: the row shows the issue without it
      window.open("/issues/" + key);
      // The × removes the tag from this issue alone; issues[1] keeps it.
      window.click(".issueContainer[iid='" + id(issues[0]) + "'] .yt-tag__delete");
      Assert.assertFalse(tagged(issues[0], tag));
      Assert.assertTrue(tagged(issues[1], tag));
      Assert.assertFalse(window.find(".issueContainer[iid='" + id(issues[0]) + "']").asNormalizedText().contains(name));

      // all found issues selected, beyond the page
      rootsPageSize(2);
      try {
        window.open("/issues/" + key);
        window.click("[cn$='-selectAllCheckbox']");
        window.click("[cn$='-selectAllIssues']");
        window.click("[cn$='-userToolbarTags']");
        window.click(".combobox-item[data-id='" + id(tag) + "']");
      } finally {
        // Restores the page size even if a click fails.
        rootsPageSize(SearchRequestImpl.DEFAULT_PAGE_SIZE);
      }
      Assert.assertTrue(tagged(issues[0], tag) && tagged(issues[2], tag));
    }
  }

  @Test
  public void theHeaderComboGoesToTheChosenFolder() throws Exception {
    final String name = "Combo " + System.nanoTime();
    // Saved directly through root's search request, with the query "Unfound 2".
    Entity saved = inTransaction(() -> ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(UserImpl.findUser("root")).save(name, "Unfound 2"));
    try (Window window = rootWindow()) {
      window.click(".yt-header__issues-toggle");
      window.click(".yt-header__issues-combo li[data-id='" + id(saved) + "']");
      // Choosing the search in the header combo opens the issues page with its query, the space
      // encoded as "+".
      Assert.assertEquals("/issues?q=Unfound+2", window.page.getUrl().getFile());
    }
  }

  @Test
  public void theDefaultSearchCommentedByMeFindsWhatRootCommented() throws Exception {
    // Root comments on issues[2] only, so "Commented by me" is expected to list exactly that
    // issue.
    inTransaction(() -> TestData.comment(issues[2], UserImpl.findUser("root"), "Root's comment"));
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/dashboard");
      window.click("a[title='Commented by me']");
      List<String> found = new ArrayList<String>();
      // Collects the id text of every issue anchor in the list for an exact comparison.
      for (DomNode anchor : window.page.querySelectorAll(".issueIdAnchor")) {
        found.add(anchor.getTextContent());
      }
      Assert.assertEquals(Arrays.asList(inTransaction(() -> TestData.id(issues[2]))), found);
    }
  }
}
