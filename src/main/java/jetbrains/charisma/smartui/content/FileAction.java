/*
 * Enumerates five file actions: two kinds of upload, a screenshot, and two kinds of image paste.
 */
package jetbrains.charisma.smartui.content;

public enum FileAction {
    UPLOAD_FILE, UPLOAD_FILE_SECURELY, TAKE_SCREENSHOT, PASTE_IMAGE, PASTE_IMAGE_NO_PREVIEW
}
