/*
 * Result body for the FolderResource reorder endpoints, serialized as a "watchFolder" element with
 * id and messageCode attributes and a params list. The constructor derives id from the folder
 * through SpecialFolders.getFqFolderId, keeps the code as given, and wraps each parameter string
 * in a MessageParam in order. Outcomes travel in messageCode and params rather than as thrown
 * errors, so clients must read messageCode.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "watchFolder"
)
@XmlType(
  name = "ReorderResult"
)
public class ReorderResult {
  @XmlAttribute(
    name = "id"
  )
  private String id;
  /**
   * Takes MessageCodes values, or the literal 400 that moveIssue uses for a
   * LocalizedLogicException.
   */
  @XmlAttribute(
    name = "messageCode"
  )
  private int messageCode;
  @XmlElement(
    name = "params"
  )
  private List<MessageParam> params;

  public ReorderResult() {
  }

  public ReorderResult(Entity watchFolder, int messageCode, Iterable<String> params) {
    this.id = evalId(watchFolder, messageCode, params);
    this.messageCode = evalMessageCode(watchFolder, messageCode, params);
    // One MessageParam is made per string in the same order. For example, {"Bugs", "user", "x"}
    // becomes three param elements with those values.
    this.params = ListSequence.fromListWithValues(new ArrayList<MessageParam>(), evalParams(watchFolder, messageCode, params));
  }

  public String getId() {
    return this.id;
  }

  public int getMessageCode() {
    return this.messageCode;
  }

  public List<MessageParam> getParams() {
    return this.params;
  }

  private String evalId(Entity watchFolder, int messageCode, Iterable<String> params) {
    return SpecialFolders.getFqFolderId(watchFolder);
  }

  private int evalMessageCode(Entity watchFolder, int messageCode, Iterable<String> params) {
    return messageCode;
  }

  private Iterable<MessageParam> evalParams(Entity watchFolder, int messageCode, Iterable<String> params) {
    return Sequence.fromIterable(params).select(new ISelector<String, MessageParam>() {
      public MessageParam select(String it) {
        return new MessageParam(it);
      }
    });
  }
}
