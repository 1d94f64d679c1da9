package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What attached files share (IssueAttachment): a name, a mime type, a size and the content.
 */
public class BaseAttachmentImpl extends PersistentFileImpl {
  private static String __ENTITY_TYPE__ = "BaseAttachment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public boolean isImage(Entity attachment) {
    String mimeType = (String) PrimitiveAssociationSemantics.get(attachment, "mimeType", String.class, null);
    return mimeType != null && mimeType.startsWith("image/");
  }
}
