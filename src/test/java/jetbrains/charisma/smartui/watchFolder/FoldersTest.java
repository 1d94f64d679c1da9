package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 31-38: saved searches and tags of the Issues page's sidebar and header, their handlers posted as the page's
 * script posts them.
 */
public class FoldersTest extends RunningProgram {
  private static String key;
  private static Entity[] issues;

  @BeforeClass
  public static void createIssues() {
    key = "FOLD";
    final Entity project = inTransaction(() -> {
      Entity created = ProjectImpl.constructor("Foldered", key);
      DirectedAssociationSemantics.setToOne(created, "leader", UserImpl.findUser("root"));
      return created;
    });
    issues = new Entity[3];
    for (int i = 0; i < issues.length; i++) {
      final int n = i + 1;
      issues[i] = inTransaction(() -> IssueImpl.constructor(project, "Foldered issue " + n, UserImpl.findUser("root")));
    }
  }

  private static String id(Object value) {
    return inTransaction(() -> ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value));
  }

  private static Page rootOpens(String path) throws Exception {
    return new Browser().login("root", ROOT_PASSWORD).open(path);
  }

  // the prefix of the inputs of the component that handles the method call
  private static String inputs(Page page, String methodCallSuffix) {
    String event = page.event(methodCallSuffix);
    return event.substring(0, event.indexOf(':'));
  }

  // root's folders of the name
  private static List<Entity> named(final String name, final boolean tags) {
    return inTransaction(() -> {
      Entity root = UserImpl.findUser("root");
      List<Entity> result = new ArrayList<Entity>();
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
    return found.isEmpty() ? null : found.get(0);
  }

  private static Entity tag(String name) {
    List<Entity> found = named(name, true);
    return found.isEmpty() ? null : found.get(0);
  }

  private static boolean pinned(final Entity folder) {
    return inTransaction(() -> ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isNotUnpinned(UserImpl.findUser("root"), folder));
  }

  private static boolean tagged(final Entity issue, final Entity tag) {
    return inTransaction(() -> {
      for (Entity it : AssociationSemantics.getToMany(issue, "tags")) {
        if (it.equals(tag)) {
          return true;
        }
      }
      return false;
    });
  }

  private static Answer saveSearch(Page page, String query, String name) throws Exception {
    String searchField = inputs(page, ":methodCall_changeContext") + "-searchField";
    page.post("-sl-saveSearchLink:click", searchField, query);
    String dialog = inputs(page, "-ewfd:methodCall_save");
    return page.post("-ewfd:methodCall_save", "__param__overwrite", "false", dialog + "-watchFolderName", name, dialog + "-searchField", query, dialog + "-pinnedCheckbox", "true");
  }

  private static Answer createTag(Page page, String name) throws Exception {
    page.post("-tsb-createTag:click");
    String dialog = inputs(page, "-ct:methodCall_save");
    return page.post("-ct:methodCall_save", dialog + "-tagName", name, dialog + "-pinnedCheckbox", "true", dialog + "-uncheckOnResolve", "false");
  }

  @Test
  public void aSearchIsSavedEditedAndDeleted() throws Exception {
    String name = "Saved " + System.nanoTime();
    Page page = rootOpens("/issues?q=Foldered");
    Answer answer = saveSearch(page, "Foldered", name);
    Assert.assertTrue(answer.body, answer.body.contains("Changes saved"));
    Assert.assertTrue(answer.body.contains(name));
    final Entity saved = savedSearch(name);
    Assert.assertNotNull(saved);
    Assert.assertEquals("Foldered", inTransaction(() -> PrimitiveAssociationSemantics.get(saved, "query", String.class, null)));
    Assert.assertTrue(rootOpens("/issues").html.contains(name));

    page = rootOpens("/issues");
    page.post("-sqsb-wf-WatchFolderMenu-showSettingsDialog:click", "p0", id(saved));
    String dialog = inputs(page, "-ewfd:methodCall_save");
    Assert.assertTrue(page.html.contains("value=\"" + name + "\""));
    page.post("-ewfd:methodCall_save", "__param__overwrite", "false", dialog + "-watchFolderName", name + " renamed", dialog + "-searchField", "Foldered issue", dialog + "-pinnedCheckbox", "true");
    Assert.assertEquals(name + " renamed", inTransaction(() -> PrimitiveAssociationSemantics.get(saved, "name", String.class, null)));
    Assert.assertEquals("Foldered issue", inTransaction(() -> PrimitiveAssociationSemantics.get(saved, "query", String.class, null)));

    page.post("-sqsb-wf-WatchFolderMenu-showSettingsDialog:click", "p0", id(saved));
    answer = page.post("-ewfd:methodCall_delete");
    Assert.assertTrue(answer.body, answer.body.contains("Saved search has been deleted"));
    Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(saved)));
    Assert.assertFalse(rootOpens("/issues").html.contains(name));
  }

  @Test
  public void aSearchIsNotSavedWithoutQueryOrName() throws Exception {
    Page page = rootOpens("/issues");
    Answer answer = page.post("-sl-saveSearchLink:click", inputs(page, ":methodCall_changeContext") + "-searchField", "");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.cmd.message(\"error\""));
    Assert.assertFalse(answer.body.contains("ewfd-editWatchFolderDlg"));

    answer = saveSearch(rootOpens("/issues?q=Foldered"), "Foldered", "");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.cmd.message(\"error\", \"Property name is required\""));
    Assert.assertTrue(named("", false).isEmpty());
  }

  @Test
  public void aTagIsCreatedPinnedAndUnpinnedAndItsSidebarCollapses() throws Exception {
    String name = "tag" + System.nanoTime();
    Page page = rootOpens("/issues");
    Answer answer = createTag(page, name);
    Assert.assertTrue(answer.body, answer.body.contains("Tag created"));
    Entity tag = tag(name);
    Assert.assertNotNull(tag);
    Assert.assertTrue(pinned(tag));
    Assert.assertTrue(answer.body.contains(name));

    page.post("-tsb-wf-WatchFolderMenu-pin:click", "p0", id(tag));
    Assert.assertFalse(pinned(tag));
    page.post("-tsb:methodCall_toggleShowAll");
    page.post("-tsb-wf-WatchFolderMenu-pin:click", "p0", id(tag));
    Assert.assertTrue(pinned(tag));

    page.post("-tsb:methodCall_toggle");
    Assert.assertFalse(inTransaction(() -> ((UserProfileService) ServiceLocator.getBean("userProfileService")).getIssuesListUserProfile(UserImpl.findUser("root")).isTagsExpanded()));
    page.post("-tsb:methodCall_toggle");
    Assert.assertTrue(inTransaction(() -> ((UserProfileService) ServiceLocator.getBean("userProfileService")).getIssuesListUserProfile(UserImpl.findUser("root")).isTagsExpanded()));
  }

  @Test
  public void aTagIsNotCreatedTwice() throws Exception {
    String name = "twice" + System.nanoTime();
    createTag(rootOpens("/issues"), name);
    Answer answer = createTag(rootOpens("/issues"), name);
    Assert.assertTrue(answer.body, answer.body.contains("Tag with the same name already exists"));
    Assert.assertEquals(1, named(name, true).size());
  }

  @Test
  public void aTagNameIsTrimmedAndMayNotHaveRestrictedCharacters() throws Exception {
    String name = "angled" + System.nanoTime();
    Answer answer = createTag(rootOpens("/issues"), name + "<b>");
    Assert.assertTrue(answer.body, answer.body.contains("Webr.cmd.message(\"error\", \"name should not contain characters \\x3C>\""));
    Assert.assertNull(tag(name + "<b>"));
    createTag(rootOpens("/issues"), "  " + name + "  ");
    Assert.assertNotNull(tag(name));
  }

  @Test
  public void aSavedSearchIsNotRenamedToTheNameOfAnother() {
    final String name = "Twin " + System.nanoTime();
    final Entity other = inTransaction(() -> {
      UserSearchRequest request = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(UserImpl.findUser("root"));
      request.save(name, "Foldered issue 1");
      return request.save(name + " 2", "Foldered issue 2");
    });
    try {
      inTransaction(() -> {
        PrimitiveAssociationSemantics.set(other, "name", name, String.class);
        return null;
      });
      Assert.fail();
    } catch (ConstraintsValidationException e) {
      Assert.assertEquals("A saved search with this name already exists(" + name + ")", e.getMessage());
    }
    Assert.assertEquals(name + " 2", inTransaction(() -> PrimitiveAssociationSemantics.get(other, "name", String.class, null)));
  }

  @Test
  public void issuesAreTaggedAndUntagged() throws Exception {
    String name = "mark" + System.nanoTime();
    createTag(rootOpens("/issues"), name);
    Entity tag = tag(name);
    Page page = rootOpens("/issues/" + key);
    page.post("-utt:methodCall_addTag", "__param__tagId", id(tag), "__param__tagName", name, "__param__allIssuesAreSelected", "false", "__param__packagedIssueIds", key + "-1," + key + "-2");
    Assert.assertTrue(tagged(issues[0], tag));
    Assert.assertTrue(tagged(issues[1], tag));
    Assert.assertFalse(tagged(issues[2], tag));

    Answer answer = page.post("-utt:methodCall_addTag", "__param__tagId", id(tag), "__param__tagName", name, "__param__allIssuesAreSelected", "true", "__param__packagedIssueIds", "");
    Assert.assertTrue(tagged(issues[2], tag));
    Assert.assertTrue(answer.body, answer.body.contains("reload"));

    page = rootOpens("/issues/" + key);
    answer = page.post("-i_" + id(issues[0]) + "-vi-IssueTagsInTitle-untag:click", "p0", id(tag));
    Assert.assertFalse(tagged(issues[0], tag));
    Assert.assertTrue(tagged(issues[1], tag));
    Assert.assertTrue(answer.body, answer.body.contains("Webr.cmd.replace(\"id_" + page.event("-i_" + id(issues[0]) + "-vi-IssueTagsInTitle-untag:click").replace("-untag:click", "-tags_" + id(issues[0]))));
  }

  @Test
  public void theHeaderComboGoesToTheChosenFolder() throws Exception {
    String name = "Combo " + System.nanoTime();
    saveSearch(rootOpens("/issues?q=Foldered"), "Foldered issue 2", name);
    Page page = rootOpens("/issues");
    String combo = page.event("-uwf-userWatchFoldersCombo:change").replace(":change", "");
    Answer answer = page.post("-uwf-userWatchFoldersCombo:Load");
    Assert.assertTrue(answer.body, answer.body.contains(name));
    answer = page.post("-uwf-userWatchFoldersCombo:change", combo, id(savedSearch(name)));
    Assert.assertTrue(answer.body, answer.body.contains("Webr.Event.redirect(\"/issues?q=Foldered+issue+2\")"));
  }

  @Test
  public void theDefaultSearchCommentedByMeFindsWhatRootCommented() throws Exception {
    inTransaction(() -> TestData.comment(issues[2], UserImpl.findUser("root"), "Root's comment"));
    Matcher link = Pattern.compile("title=\"Commented by me\" href=\"([^\"]+)\"").matcher(rootOpens("/dashboard").html);
    Assert.assertTrue(link.find());
    String html = rootOpens(link.group(1)).html;
    Assert.assertTrue(html, html.contains(">" + inTransaction(() -> TestData.id(issues[2])) + "<") && !html.contains("Unknown field"));
    Assert.assertFalse(html.contains(">" + inTransaction(() -> TestData.id(issues[0])) + "<"));
  }
}
