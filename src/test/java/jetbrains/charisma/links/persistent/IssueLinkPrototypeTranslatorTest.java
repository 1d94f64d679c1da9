/*
 * Checks the translation of the supplied link types by switching the program's locale through the
 * localization controller. A helper reads a link type's stored localizedName in a transaction of
 * its own. The test first checks the REST list of types and an issue linked with Relates, in
 * English. It then switches to German and back, checking the stored names, the issue page and the
 * issues page at each step. The finally block restores the locale found at the start, so later
 * tests run in the program's own language.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.LocalizationController;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

/**
 * The link types the program supplies are translated when the program's language changes, and get their
 * names back when it changes back.
 */
public class IssueLinkPrototypeTranslatorTest extends RunningProgram {
  private static String localizedName(String linkType) {
    // Each read uses its own transaction, so it sees what setLocale stored.
    return inTransaction(() -> PrimitiveAssociationSemantics.get(IssueLinkPrototypeImpl.findByName(linkType), "localizedName", String.class, null));
  }

  @Test
  public void theSuppliedLinkTypesAreTranslatedAndBack() throws Exception {
    Browser root = new Browser().login("root", ROOT_PASSWORD);
    String types = root.get("/rest/admin/issueLinkType").body;
    // Each string is matched as it appears in the XML of the REST list; Relates has an empty
    // inward name.
    for (String type : new String[]{"name=\"Relates\"", "outwardName=\"relates to\" inwardName=\"\"", "outwardName=\"is required for\" inwardName=\"depends on\"", "outwardName=\"is duplicated by\" inwardName=\"duplicates\"", "outwardName=\"parent for\" inwardName=\"subtask of\""}) {
      Assert.assertTrue(types, types.contains(type));
    }
    String issue = inTransaction(() -> {
      Entity project = TestData.project();
      Entity source = TestData.issue(project, "Translated links", UserImpl.findRoot());
      Entity relates = IssueLinkPrototypeImpl.findByName("Relates");
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(relates, "IssueLinkPrototype")).link(source, TestData.issue(project, "Related", UserImpl.findRoot()), relates);
      return TestData.id(source);
    });
    Assert.assertTrue(root.open("/issue/" + issue).html.contains("Relates to"));

    LocalizationController languages = (LocalizationController) ServiceLocator.getBean("localizationController");
    // The starting locale is read in a transaction and kept for the finally block.
    Locale before = inTransaction(() -> languages.getLocale());
    try {
      languages.setLocale(Locale.GERMAN);
      Assert.assertEquals("Beziehung", localizedName("Relates"));
      Assert.assertEquals("Unteraufgabe", localizedName("Subtask"));
      String page = root.open("/issue/" + issue).html;
      Assert.assertTrue(page.contains("Bezieht sich auf") && !page.contains("Relates to"));
      // The issues page carries the subtask type's inward name as a script value, so the name is
      // checked there as well.
      Assert.assertTrue(root.open("/issues").html.contains("subtaskTypeName: \"Unteraufgabe von\""));
      // what the administrator sees and edits stays in the default language
      Assert.assertTrue(root.get("/rest/admin/issueLinkType/Relates").body.contains("outwardName=\"relates to\""));

      languages.setLocale(Locale.ENGLISH);
      // Back in English, the stored translation is removed rather than replaced by the English
      // name.
      Assert.assertNull(localizedName("Relates"));
      Assert.assertTrue(root.open("/issue/" + issue).html.contains("Relates to"));
      Assert.assertTrue(root.open("/issues").html.contains("subtaskTypeName: \"subtask of\""));
    } finally {
      languages.setLocale(before);
    }
  }
}
