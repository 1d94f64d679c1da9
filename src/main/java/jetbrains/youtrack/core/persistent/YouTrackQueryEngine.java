package jetbrains.youtrack.core.persistent;

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.QueryEngine;

/**
 * The query engine of the program (bean "queryEngine"), with the numbers of the entity types and links that the
 * data migrations read through the low-level store.
 */
public class YouTrackQueryEngine extends QueryEngine {
  public YouTrackQueryEngine(PersistentEntityStoreImpl persistentStore) {
    super(persistentStore);
  }

  public int _issueType() {
    return getPersistentStore().getEntityTypeId("Issue");
  }

  public int _issueCommentType() {
    return getPersistentStore().getEntityTypeId("IssueComment");
  }

  public int _issueAttachmentType() {
    return getPersistentStore().getEntityTypeId("IssueAttachment");
  }

  public int _groupType() {
    return getPersistentStore().getEntityTypeId("UserGroup");
  }

  public int _permittedGroupLinkId() {
    return getPersistentStore().getLinkId("permittedGroup");
  }
}
