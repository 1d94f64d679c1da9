/*
 * Supplies the strings and checks behind the attachment panel: paste hotkey labels, the
 * attach-button hint, the maximum upload size text, and whether an attachment can open in the
 * image tool. Paste support depends on the user agent being Chrome 31+ or Opera 15+ with a numeric
 * version string. Hotkeys, messages and metadata come from ServiceLocator beans on every call, and
 * only constants are held.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AttachmentUtils {

  // Minimal browser versions with clipboard paste support
  private final static double PASTE_MIN_CHROME_VERSION = 31;
  private final static double PASTE_MIN_OPERA_VERSION = 15;

  /**
   * Lower-case MIME subtypes that isEditableImage accepts, matched after the slash.
   */
  private static final Set<String> IMAGE_TOOL_SUPPORTED_FORMATS = SetSequence.fromSetAndArray(new HashSet<String>(), "jpeg", "jpg", "png", "bmp");

  public AttachmentUtils() {
  }

  public String pasteHotkeyRepresentation() {
    // Browsers with native paste get the HTML5Paste key. Others get the key for pasting without a
    // preview.
    return (webkitPasteSupport() ?
        ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("HTML5Paste") :
        ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboardNoPreview"))
        .getPresentation();
  }

  public String pasteWithPreviewHotkeyRepresentation() {
    // Joins two key labels with a comma, for hints that list both ways to open a preview.
    return ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation() + ", " +
        ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation();
  }

  public boolean webkitPasteSupport() {
    String browserVersionString = UserAgentUtil.getKnownBrowserVersion();
    // A null or empty version fails here before parsing. Unrecognised browsers then get no paste
    // support.
    if (browserVersionString == null || browserVersionString.length() == 0) {
      return false;
    }
    double browserVersion = getBrowserVersion();
    // The parsed version is compared as a number, so "31.0" passes for Chrome while "30.5" does
    // not.
    return (UserAgentUtil.getUserBrowser() == UserBrowser.CHROME && browserVersion >= PASTE_MIN_CHROME_VERSION) ||
        (UserAgentUtil.getUserBrowser() == UserBrowser.OPERA && browserVersion >= PASTE_MIN_OPERA_VERSION);
  }

  public String getAttachButtonDescription() {
    UserBrowser userBrowser = UserAgentUtil.getUserBrowser();
    if (userBrowser == UserBrowser.CHROME || userBrowser == UserBrowser.FIREFOX) {
      // Uses the attachmentUtils bean rather than this instance. Since webkitPasteSupport as shown
      // accepts only Chrome and Opera, Firefox gets the drag-only message here.
      return (((AttachmentUtils) ServiceLocator.getBean("attachmentUtils")).webkitPasteSupport() ?
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImageAttachmentUtils.drag_files_or_paste_image", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("HTML5Paste").getPresentation()) :
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentPanel.or_drag_your_files_here")
      );
    }
    // Every browser other than Chrome or Firefox sees only the size limit.
    return getMaxUploadSizeDescription();
  }

  public String getMaxUploadSizeDescription() {
    // Reads maxUploadFileSize from the applicationMetaData entity and formats it into the
    // localized message.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentPanel.Maximum_file_size", MaintenanceUtil.formatFileSizeNoParenthesis(
        (Long) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxUploadFileSize", Long.class, null)
    ));
  }

  public boolean isEditableImage(Entity attachmant) {
    // Non-images are rejected before the MIME type is parsed.
    if (!((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachmant, "PersistentFile")).isImage(attachmant)) {
      return false;
    }
    int separatorIdx = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachmant, "PersistentFile")).getMimeType(attachmant).indexOf('/');
    // A MIME type without a slash has no subtype to match.
    if (separatorIdx < 0) {
      return false;
    }
    // For example, "image/PNG" becomes "png" and is accepted, while "image/gif" gives "gif" and is
    // rejected.
    String format = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachmant, "PersistentFile")).getMimeType(attachmant).substring(
        separatorIdx + 1).toLowerCase();
    return SetSequence.fromSet(IMAGE_TOOL_SUPPORTED_FORMATS).contains(format);
  }

  private static double getBrowserVersion() {
    String knownBrowserVersion = UserAgentUtil.getKnownBrowserVersion();
    if (knownBrowserVersion == null) {
      return 0;
    }
    try {
      // A string with two dots, such as "31.0.1650", fails to parse and falls through to 0.
      return Double.parseDouble(knownBrowserVersion);
    } catch (NumberFormatException ex) {
      // unparseable version is treated as unknown
    }
    return 0;
  }

}
