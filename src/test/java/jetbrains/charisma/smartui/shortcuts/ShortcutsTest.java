/*
 * First checks the header's shortcuts dialog under the default scheme, which adds no apply script
 * to the page. Then installs a one-shortcut scheme from JSON, makes it the server's scheme in the
 * application settings, and checks that pages load the apply script and that the script applies
 * the Alt+N variant to NewIssue. The previous setting is read in the same transaction and restored
 * in finally, so later tests see the scheme they had before.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import jetbrains.charisma.rest.RestProgram;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.htmlunit.html.HtmlElement;
import org.junit.Assert;
import org.junit.Test;

/**
 * The header's shortcuts dialog with the default keys, and a custom shortcut scheme applied to the pages' scripts.
 */
public class ShortcutsTest extends RestProgram {
  @Test
  public void theShortcutsDialogAndACustomScheme() throws Exception {
    // the header's "Shortcuts" opens the dialog, its Close hides it
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/dashboard");
      // the default scheme needs no script
      Assert.assertNull(window.page.querySelector("script[src*='CustomShortcuts/apply']"));
      window.click(".yt-header__shortcuts");
      HtmlElement dialog = window.find("#id_DashboardLayout-hdr-hlp-shorcutsDlg");
      // Whether the dialog is open is read from its inline display style.
      Assert.assertTrue(dialog.getAttribute("style").contains("display: block") && dialog.asNormalizedText().contains("YouTrack Shortcuts"));
      // with the default keys
      Assert.assertTrue(dialog.asXml(), dialog.asNormalizedText().contains("Ctrl+Alt+J\tCommand dialog") && dialog.asNormalizedText().contains("Alt+Insert\tNew issue"));
      window.click("#id_DashboardLayout-hdr-hlp-closeBtn");
      Assert.assertTrue(window.find("#id_DashboardLayout-hdr-hlp-shorcutsDlg").getAttribute("style").contains("display: none"));
    }

    final String title = unique("Keys");
    // The scheme maps NewIssue to a single variant, Alt+N; keyCode 78 is the key N.
    final String json = "{\"title\": \"" + title + "\", \"shortcuts\": [{\"name\": \"NewIssue\", \"variants\": [{\"keyStroke\": {\"alt\": true, \"ctrl\": false, \"meta\": false, \"shift\": false, \"keyCode\": 78, \"name\": \"Alt+N\"}}]}]}";
    final String previous = inTransaction(() -> {
      // Installing the scheme and selecting it happen in one transaction, which also returns the
      // old serverShortcuts value for restoring later.
      Entity scheme = SuppliedShortcuts.manuallyInstall(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), title + ".json", title);
      Entity settings = (Entity) ServiceLocator.getBean("applicationMetaData");
      String current = (String) PrimitiveAssociationSemantics.get(settings, "serverShortcuts", String.class, null);
      // serverShortcuts holds the id of the chosen scheme.
      PrimitiveAssociationSemantics.set(settings, "serverShortcuts", (String) PrimitiveAssociationSemantics.get(scheme, "id", String.class, null), String.class);
      return current;
    });
    Browser root = root();
    try {
      Assert.assertTrue(root.open("/dashboard").html.contains("<script type=\"text/javascript\" src=\"/_action/CustomShortcuts/apply"));
      Answer apply = root.get("/_action/CustomShortcuts/apply");
      Assert.assertEquals(200, apply.status);
      // The apply script carries the variants as JSON and passes them to update for NewIssue.
      Assert.assertTrue(apply.body, apply.body.contains("variants = [{\"keyStroke\":{\"alt\":true,") && apply.body.contains("update(\"NewIssue\", variants);"));
    } finally {
      inTransaction(() -> {
        // Runs even when an assert fails, so the server's scheme is always set back to previous.
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", previous, String.class);
        return null;
      });
    }
  }
}
