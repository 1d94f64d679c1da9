/*
 * Gives the persistent Issue entity type its behaviour: building and copying issues, filtered
 * views of comments, attachments, tags and custom fields, visibility limits, subtask and duplicate
 * hierarchies, voting, and display ids and URLs. Every method takes the issue entity as its last
 * argument and reaches the behaviour of other issues and entity types through
 * DnqUtils.getPersistentClassInstance and services through ServiceLocator beans. Duplicates are
 * tied together by the duplicateCluster property, which updateDuplicateCluster sets to the root
 * issue's local id plus one on every issue of a cluster. getDuplicateRoot, getDuplicateCluster,
 * isDuplicateRoot, hasVote and getAllVoters read that property, while recountVotes and
 * updateVotesForDuplicates walk the duplicate links themselves. Per-request caches in
 * IssueRequestDataHolder and per-thread switches decide whether repeated updates and recounts
 * happen.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;
import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.event.IEventIssueListener;
import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.IssueIdCache;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WF_WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.issue.IssueKeyImpl;
import jetbrains.charisma.persistence.user.UserImpl;

import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

/**
 * One instance is registered for the entity type and holds no per-issue state, so each method
 * works only on the entity it is passed, and calls that concern another issue go through the
 * instance looked up for that issue.
 */
public class IssueImpl extends BasePersistentClassImpl {

  /**
   * Type name used to register this instance in run, to find it again in the static constructor,
   * and to create the new entity in clone.
   */
  private static String __ENTITY_TYPE__ = "Issue";

  /**
   * Registers this instance so that lookups by "Issue" resolve to it; the static constructor looks
   * it up with a null entity and so depends on this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Chooses the violation reported when an entity is still the target of an issue link. For
   * reporter and updatedBy, the description lists the linking issues behind a localized prefix;
   * any other link name gets a plain violation with its default text.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    String linkName = name;
    if ("reporter".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              // hasMore is passed through so the message can show that more issues link here than
              // are listed.
              return ConstraintsErrorMessageUtil.createReportAboutIssues(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.reporter_of"), linkedEntities, hasMore);
            }
          });
        }
      };
    } else {
      if ("updatedBy".equals(linkName)) {
        return new IncomingLinkViolation(linkName) {
          public Collection<String> getDescription() {
            return createPerTypeErrorMessage(new MessageBuilder() {
              public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
                return ConstraintsErrorMessageUtil.createReportAboutIssues(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.user_who_has_updated"), linkedEntities, hasMore);
              }
            });
          }
        };
      } else {
        return new IncomingLinkViolation(linkName);
      }
    }
  }

  /**
   * The four timestamp and identity properties are required only once the issue has no draftOwner,
   * so a draft can be stored without a summary or number. For example, "summary" on an issue with
   * a draftOwner gives false, and on one without gives true. Any other property name gives false.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("created")) {
      return !(IssueImpl.this.isDraft(entity));
    } else {
      if (name.equals("numberInProject")) {
        return !(IssueImpl.this.isDraft(entity));
      } else {
        if (name.equals("summary")) {
          return !(IssueImpl.this.isDraft(entity));
        } else {
          if (name.equals("updated")) {
            return !(IssueImpl.this.isDraft(entity));
          } else {
            return false;
          }
        }
      }
    }
  }

  /**
   * The result of super is not used. The name is built from old values, meaning the values held
   * before the current transaction's changes, so an issue being moved is still named after its
   * earlier project: shortName DEMO and number 7 give "DEMO-7".
   */
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getOldValue((TransientEntity) entity, "project"), "shortName", String.class, null) + "-" + PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "numberInProject", Long.class, null);
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
  }

  /**
   * A new issue of the project reported by the user now, with the project's next number.
   */
  protected Entity _constructor(Entity project, String summary, Entity reporter, String _entityType_) {
    // numberInProject comes from the project's nextIssueNumber, so constructing an issue is the
    // point where the project hands out a number.
    Entity issue = super._constructor(_entityType_);
    // created and updated share one timestamp, so isUpdatedOnlyInstantly sees a gap of zero for a
    // fresh issue.
    long now = System.currentTimeMillis();
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    PrimitiveAssociationSemantics.set(issue, "numberInProject", ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project), Long.class);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    PrimitiveAssociationSemantics.set(issue, "created", now, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", now, Long.class);
    DirectedAssociationSemantics.setToOne(issue, "reporter", reporter);
    DirectedAssociationSemantics.setToOne(issue, "updatedBy", reporter);
    // The counters and the deleted flag start set because several methods unbox them without a
    // null check, among them vote, getCommentsCount and isReported.
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "commentsCount", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "deleted", false, Boolean.class);
    return issue;
  }

  public static Entity constructor(Entity project, String summary, Entity reporter) {
    // Static entry point that finds the registered instance with a null entity, so it works before
    // any issue exists.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, summary, reporter, __ENTITY_TYPE__);
  }

  /**
   * A new issue with the issue's project, summary, description, visibility and custom field values, but no
   * number yet (a draft to be).
   */
  public Entity clone(Entity entity) {
    // Leaves out numberInProject, created, updated and reporter. isPropertyRequired accepts that
    // only while the issue is a draft.
    Entity issue = super._constructor(__ENTITY_TYPE__);
    Entity project = getProject(entity);
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    PrimitiveAssociationSemantics.set(issue, "summary", (String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
    PrimitiveAssociationSemantics.set(issue, "usesMarkdown", (Boolean) PrimitiveAssociationSemantics.get(entity, "usesMarkdown", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "commentsCount", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "deleted", false, Boolean.class);
    // Visibility is copied through setPermitted, so any all-users group on the source is not
    // carried over.
    setPermitted(AssociationSemantics.getToMany(entity, "permittedGroup"), AssociationSemantics.getToMany(entity, "permittedUser"), issue);
    // For each field of the project, the field's type reads its values from the source issue and
    // writes them to the copy under the same prototype. The field list is copied first, so the
    // loop does not iterate the live link while values are written.
    for (Entity field : Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).toListSequence()) {
      Entity prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field);
      CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
      type.setValues(issue, prototype, type.getValues(entity, prototype));
    }
    return issue;
  }

  public Entity getProject(Entity entity) {
    return AssociationSemantics.getToOne(entity, "project");
  }

  /**
   * The comments of the issue that are not deleted, oldest first.
   */
  public Iterable<Entity> getComments(Entity entity) {
    // The inner query drops comments flagged deleted, and the outer one sorts the rest by created,
    // ascending.
    return QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(entity, "comments"), "IssueComment", new UnaryNot(new PropertyEqual("deleted", true))), "IssueComment", new SortByProperty(null, "created", true));
  }

  public boolean hasComments(Entity entity) {
    return !(QueryOperations.isEmpty(getComments(entity)));
  }

  /**
   * The comments of the issue the current user may see, oldest or newest first.
   */
  public Iterable<Entity> getAccessibleCommentsSorted(boolean ascending, Entity entity) {
    // The per-comment security check runs once and is fixed into a list, so the reversal below and
    // later callers iterate a stable result.
    Iterable<Entity> comments = Sequence.fromIterable(getComments(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible(it);
      }
    }).toListSequence();
    // Inserting each comment at index 0 reverses the order: c1, c2, c3 becomes c3, c2, c1.
    if (!(ascending)) {
      List<Entity> reversed = new ArrayList<Entity>();
      for (Entity comment : comments) {
        reversed.add(0, comment);
      }
      comments = reversed;
    }
    return comments;
  }

  /**
   * The number of comments of the issue the user sees: none if he may not read comments; the kept count unless
   * it must be exact or some comment is visible to some users only (count -1); else the comments he may see.
   */
  public int getCommentsCount(boolean canRead, boolean exact, Entity entity) {
    // A reader without comment access sees 0 whatever the stored count is.
    if (!(canRead)) {
      return 0;
    }
    // commentsCount is kept by updateCommentsCount and is -1 when some live comment is secured.
    // With exact false, a stored 5 is returned as is, while -1 falls through to counting the
    // comments the current user may access.
    int count = (Integer) PrimitiveAssociationSemantics.get(entity, "commentsCount", Integer.class, null);
    if (!(exact) && count >= 0) {
      return count;
    }
    return QueryOperations.getSize(getAccessibleCommentsSorted(true, entity));
  }

  /**
   * The files attached to the issue (not the ones of drafts), oldest first.
   */
  public Iterable<Entity> getAttachments(Entity entity) {
    // Attachments flagged draft are dropped, and the rest are sorted by created, ascending.
    return QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(entity, "attachments"), "IssueAttachment", new UnaryNot(new PropertyEqual("draft", true))), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  public boolean hasAttachments(Entity entity) {
    return !(QueryOperations.isEmpty(getAttachments(entity)));
  }

  /**
   * The link is removed before the attachment entity is deleted, so the issue does not keep
   * pointing at a removed entity.
   */
  public void removeAttachment(Entity attachment, Entity entity) {
    DirectedAssociationSemantics.removeToMany(entity, "attachments", attachment);
    EntityOperations.remove(attachment);
  }

  /**
   * The tags of the issue that the current user sees, without the ones the program keeps (the star).
   */
  public Iterable<Entity> getExplicitTags(Entity entity) {
    // The current user is read once, so every tag is checked against the same user. The filtered
    // result is copied into a list.
    final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return Sequence.fromIterable(IssueTagImpl.whereExplicit(AssociationSemantics.getToMany(entity, "tags"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity tag) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isAccessible(Operation.READ, user, tag);
      }
    }).toListSequence();
  }

  /**
   * The custom fields of the issue's project the current user may read, in their order.
   */
  public Iterable<Entity> getAccessibleCustomFields(Entity entity) {
    final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // Fields are sorted by ordinal, ascending, then kept only if the user may read them. The
    // filter runs once because the result is copied into a list.
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(getProject(entity), "fields"), "ProjectCustomField", new SortByProperty(null, "ordinal", true))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity field) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(user, field);
      }
    }).toListSequence();
  }

  /**
   * The user watches the issue: it goes to his star tag.
   */
  public void watch(Entity user, Entity entity) {
    WF_WatchFolderImpl.watchIssue(entity, user);
  }

  /**
   * Whether the current user watches the issue (has it in his star tag).
   */
  public boolean isStarred(Entity entity) {
    // A user with no star tag gets null from findStar in this check, and the result is then false
    // without querying the tags.
    Entity star = ((StarService) ServiceLocator.getBean("starService")).findStar(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    return !(EntityOperations.equals(star, null)) && QueryOperations.contains(AssociationSemantics.getToMany(entity, "tags"), star);
  }

  /**
   * Only the groups and users given (and the reporter) may see the issue; none given: all who may read issues
   * of the project.
   */
  public void setPermitted(Iterable<Entity> groups, Iterable<Entity> users, Entity entity) {
    // Both inputs are copied into lists before the links are cleared. A caller may pass this
    // issue's own permittedGroup or permittedUser links, which would otherwise be empty by the
    // time they are read.
    List<Entity> groupList = Sequence.fromIterable(groups).toListSequence();
    List<Entity> userList = Sequence.fromIterable(users).toListSequence();
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedIssues");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleIssues");
    for (Entity group : groupList) {
      // Groups flagged allUsersGroup are skipped, so giving only such a group leaves the issue
      // unsecured for isSecured. The flag is unboxed and must be set on each group.
      if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedIssues", group);
      }
    }
    for (Entity user : userList) {
      UndirectedAssociationSemantics.createManyToMany(entity, "permittedUser", "visibleIssues", user);
    }
  }

  /**
   * Whether the issue has not changed since it was reported (changes within a minute of it do not count).
   */
  public boolean isUpdatedOnlyInstantly(Entity entity) {
    // A missing timestamp, as on a clone or a draft, counts as instant. With created at 0 ms and
    // updated at 45000 ms the gap is below 60000, giving true; at 61000 ms it gives false.
    Long created = (Long) PrimitiveAssociationSemantics.get(entity, "created", null);
    Long updated = (Long) PrimitiveAssociationSemantics.get(entity, "updated", null);
    return created == null || updated == null || updated - created < INSTANT_UPDATE_MILLIS;
  }

  public boolean isAccessible(Operation operation, Entity entity) {
    // Visibility and operation rights are decided entirely by the issue security service.
    return ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(entity, operation);
  }

  /**
   * The top issue of the issue's subtask hierarchy (the issue itself if it is no subtask).
   */
  public Entity getRootIssue(Entity entity) {
    // The seen set ends the walk on a subtask cycle. If A's parent is B and B's parent is A, root
    // goes A, B, A, then adding A fails, so A is returned.
    Set<Entity> seen = new HashSet<Entity>();
    Entity root = entity;
    Entity parent;
    while (seen.add(root) && !(EntityOperations.equals(parent = getParentIssue(root), null))) {
      root = parent;
    }
    return root;
  }

  public Entity getParentIssue(Entity entity) {
    // Returns the first non-draft issue reached through the subtask associations, or null. Drafts
    // are skipped so that an unsubmitted issue never counts as a parent.
    Iterable<Entity> linked = IssueLinkPrototypeUtil.getLinkedIssues(entity, IssueLinkPrototypeImpl.getSubtaskAssociations());
    Iterator<Entity> itr = linked.iterator();
    try {
      while (itr.hasNext()) {
        Entity issue = itr.next();
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
          return issue;
        }
      }
    } finally {
      // The finally block disposes a store iterator that asks for it, on the early return as well
      // as at the end.
      if (itr instanceof EntityIterator) {
        EntityIterator ei = (EntityIterator) itr;
        if (ei.shouldBeDisposed()) {
          ei.dispose();
        }
      }
    }
    return null;
  }

  public Iterable<Entity> getSubtasks(Entity entity) {
    // Follows the subtask link outward from this issue. The link type and its prototype are looked
    // up on every call.
    Iterable<Entity> result = IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()));
    // An empty transient result short-circuits to an empty list. Otherwise drafts are filtered
    // out, and the result is not copied into a list.
    if (result instanceof TransientEntityIterable && QueryOperations.isEmpty(result)) {
      return Collections.EMPTY_LIST;
    }

    return Sequence.fromIterable(result).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it));
      }
    });
  }

  public Entity self(Entity entity) {
    return entity;
  }

  /**
   * Same text as appendId writes: a localized draft label, or shortName-number.
   */
  public String getId(Entity entity) {
    StringBuilder builder = new StringBuilder();
    IssueImpl.this.appendId(builder, entity);
    return builder.toString();
  }

  public long getPersistentLocalId(Entity entity) {
    // The store's local id. The duplicateCluster values are built from it as the root's local id
    // plus one.
    return entity.getId().getLocalId();
  }

  /**
   * An issue is a draft exactly while its draftOwner link is set.
   */
  public boolean isDraft(Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null));
  }

  public boolean isReported(Entity entity) {
    // Reported means not a draft, already saved before this transaction, and not flagged deleted.
    // The deleted flag is unboxed and must be set.
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDraft(entity)) && !(EntityOperations.isNew(entity)) && !((Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, null));
  }

  public boolean becomesReported(Entity entity) {
    // True when there is no draftOwner now and either a draftOwner link was removed in this
    // transaction, as when a draft is submitted, or the entity is new and so was created without
    // one. A draft that keeps its owner gives false.
    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null) && (!EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getRemovedLinks((TransientEntity) entity, "draftOwner")), null) || EntityOperations.isNew(entity));
  }

  /**
   * When projectTrace holds keys, the id comes from the first key the store returns. Otherwise it
   * is the issue's current id.
   */
  public String getFirstId(Entity entity) {
    StringBuilder builder = new StringBuilder();
    Entity firstKey = QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "projectTrace"));
    if (EntityOperations.equals(firstKey, null)) {
      IssueImpl.this.appendId(builder, entity);
    } else {
      ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(firstKey, "IssueKey")).appendId(builder, firstKey);
    }
    return builder.toString();
  }

  public void update(Entity entity) {
    // updated and updatedBy are touched only while the current thread has not disabled updates.
    // The parent link is set from the subtask links on every call, whatever that switch says.
    if (isUpdateEnabled()) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).doUpdate(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
    }
    DirectedAssociationSemantics.setToOne(entity, "parent", ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getParentIssue(entity));
  }

  public void doUpdate(Entity currentUser, Entity entity) {
    // Changes by no user or by the system user leave updated and updatedBy as they were. The time
    // comes from the event listener's getCurrentTime, not the system clock.
    if (!(EntityOperations.equals(currentUser, null)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isSystem(currentUser))) {
      PrimitiveAssociationSemantics.set(entity, "updated", Long.valueOf((((IEventIssueListener) ServiceLocator.getBean("eventIssueListener")).getCurrentTime())));
      DirectedAssociationSemantics.setToOne(entity, "updatedBy", currentUser);
    }
  }

  public boolean isResolved(Entity entity) {
    // Resolution is the presence of a resolved timestamp; there is no separate flag.
    return DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(entity, "resolved", null));
  }

  public boolean becomesResolved(Entity entity) {
    // The issue must be resolved now and the resolved property must have changed in this
    // transaction. Resolved and unchanged gives false.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isResolved(entity) && EntityOperations.hasChanges((TransientEntity) entity, "resolved");
  }

  public boolean becomesUnresolved(Entity entity) {
    // Mirror of becomesResolved: resolved is unset now and that property changed in this
    // transaction.
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isResolved(entity)) && EntityOperations.hasChanges((TransientEntity) entity, "resolved");
  }

  public boolean isEmptySummaryAndDescription(Entity entity) {
    // Both texts must be null or zero length. Whitespace alone counts as content.
    return IssueImpl.isEmptySummaryText((String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null)) && IssueImpl.isEmptyDescriptionText(PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
  }

  public Entity getDuplicateRoot(Entity entity) {
    // A duplicateCluster value of 0 means the issue is in no cluster. Any other value is the
    // root's local id plus one, so a value of 42 points to the issue with local id 41.
    long cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, null);
    if (cluster == 0L) {
      return null;
    }
    // The type id is taken from this issue, so the root id is built inside the same entity type.
    int typeId = entity.getId().getTypeId();
    try {
      return DnqUtils.getCurrentTransientSession().getEntity(new PersistentEntityId(typeId, cluster - 1));
    } catch (EntityRemovedInDatabaseException e) {
      return null;
    }
  }

  public Iterable<Entity> getDuplicateCluster(Entity entity) {
    long cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, null);
    if (cluster == 0L) {
      // Without a cluster the issue stands alone. Otherwise every issue carrying the same value is
      // returned, the root included.
      return QueryOperations.singleton(entity);
    }
    return QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster));
  }

  private void recursiveDuplicateSearch(List<Entity> output, LongHashSet visited, Entity entity) {
    // Depth-first walk along outward duplicate links. Local ids are marked visited before
    // descending, so a cycle or an issue reached twice is added once. Each new issue is appended
    // before its own links are followed, and the caller adds the start issue itself.
    visited.add(getPersistentLocalId(entity));
    DirectedLink duplicates = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    for (Entity issue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates))) {
      if (!(visited.contains(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue)))) {
        ListSequence.fromList(output).addElement(issue);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).recursiveDuplicateSearch(output, visited, issue);
      }
    }
  }

  /**
   * Finds the root through inward links, then returns it with the cluster list: the request
   * cache's list for that root if there is one, else the root followed by everything reached
   * outward from it, which is then cached.
   */
  private Tuples._2<Entity, List<Entity>> getDuplicateClusterUnflushed(Entity entity) {
    Entity root = IssueImpl.this.getRootDuplicate(entity);
    List<Entity> cached = ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getCachedDuplicateClusterUnflushed(root);
    if (cached != null) {
      return MultiTuple.<Entity,List<Entity>>from(root, cached);
    }
    List<Entity> result = ListSequence.fromList(new ArrayList<Entity>());
    ListSequence.fromList(result).addElement(root);

    ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).recursiveDuplicateSearch(result, new LongHashSet(), root);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).setCachedDuplicateClusterUnflushed(result, root);
    return MultiTuple.<Entity,List<Entity>>from(root, result);
  }

  @Nullable
  private List<Entity> getCachedDuplicateClusterUnflushed(Entity entity) {
    // With no request data holder there is no caching, and each call rebuilds the cluster.
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null) {
      return dto.getDuplicateClusterUnflushed(entity);
    } else {
      return null;
    }
  }

  private void setCachedDuplicateClusterUnflushed(List<Entity> cluster, Entity entity) {
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null) {
      dto.setDuplicateClusterUnflushed(entity, cluster);
    }
  }

  public boolean isSecured(Entity entity) {
    // Secured means at least one permitted group or user. With neither, the issue falls back to
    // the project's read rules.
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedUser")));
  }

  @Deprecated
  public Entity getPermittedGroup(Entity entity) {
    // Returns only one of possibly several permitted groups.
    return QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "permittedGroup"));
  }

  /**
   * Gathers the users whose votes count for this issue. For a duplicate root, duplicates are
   * cluster issues that have voters, and reporterIssues are cluster issues reported by someone
   * other than the root's reporter. From both sets, the issues the root's reporter voted for are
   * left out.
   */
  public Iterable<Entity> getAllVoters(Map<Entity, Entity> voteFor, Entity entity) {
    Iterable<Entity> duplicates;
    Iterable<Entity> reporterIssues;
    long cluster = 0;
    Entity reporter = AssociationSemantics.getToOne(entity, "reporter");
    // cluster is assigned inside the condition only when the issue is a root. For any other issue
    // it stays 0, which also turns off the reporter handling in the loop below.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDuplicateRoot(entity) && (cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, null)) != 0L) {
      duplicates = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), AssociationSemantics.getToMany(reporter, "votedIssues")), "Issue", new LinkNotNull("voters"));
      reporterIssues = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), AssociationSemantics.getToMany(reporter, "votedIssues")), "Issue", new UnaryNot(new LinkEqual("reporter", reporter)));
    } else {
      // Outside a cluster only this issue's voters count, and none at all if its reporter is among
      // them.
      duplicates = (QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), reporter) ? QueryOperations.<Entity>empty("Issue") : QueryOperations.singleton(entity));
      reporterIssues = QueryOperations.empty("Issue");
    }
    // voteFor maps each user to the issue his vote counts through. Voters overwrite earlier
    // entries, while a duplicate's reporter is added only if he has no entry yet.
    if (voteFor != null) {
      for (Entity issue : Sequence.fromIterable(duplicates)) {
        for (Entity user : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters"))) {
          MapSequence.fromMap(voteFor).put(user, issue);
        }
        // Reporters are taken only from non-root issues: an issue whose local id plus one equals
        // the cluster value is the root.
        if ((cluster != 0L) && !(cluster == ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue) + 1L)) {
          Entity dupReporter = AssociationSemantics.getToOne(issue, "reporter");
          if (EntityOperations.equals(MapSequence.fromMap(voteFor).get(dupReporter), null)) {
            MapSequence.fromMap(voteFor).put(dupReporter, issue);
          }
        }
      }
      for (Entity issue : Sequence.fromIterable(reporterIssues)) {
        Entity dupReporter = AssociationSemantics.getToOne(issue, "reporter");
        if (EntityOperations.equals(MapSequence.fromMap(voteFor).get(dupReporter), null)) {
          MapSequence.fromMap(voteFor).put(dupReporter, issue);
        }
      }
    }
    // The result is built whether or not voteFor was given: the distinct voters of duplicates
    // joined with the distinct reporters of reporterIssues.
    return QueryOperations.union(QueryOperations.selectManyDistinct(duplicates, "voters"), QueryOperations.selectDistinct(reporterIssues, "reporter"));
  }

  /**
   * For a root, returns the voters that come through duplicates: every counted voter that is not a
   * direct voter of this issue, with null entries dropped. A non-root gets an empty list. voteFor
   * is filled as a side effect of getAllVoters.
   */
  public Iterable<Entity> getDuplicateVoters(Map<Entity, Entity> voteFor, Entity entity) {
    Iterable<Entity> duplicateVoters = QueryOperations.<Entity>empty("User");
    if (isDuplicateRoot(entity)) {
      final Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      duplicateVoters = Sequence.fromIterable(QueryOperations.exclude(IssueImpl.this.getAllVoters(voteFor, entity), AssociationSemantics.getToMany(entity, "voters"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null));
        }
      });
      // If the current user votes for this issue directly, he is also removed from the list.
      boolean voteForThisIssue = QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), currentUser);
      if (voteForThisIssue) {
        duplicateVoters = Sequence.fromIterable(duplicateVoters).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, currentUser));
          }
        });
      }
    }
    return Sequence.fromIterable(duplicateVoters).toListSequence();
  }

  /**
   * True only when the stored value equals this issue's local id plus one. With a value of 42, the
   * issue with local id 41 is the root, and a member with local id 50 is not.
   */
  public boolean isDuplicateRoot(Entity entity) {
    long cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, null);
    if (cluster == 0L) {
      return false;
    }
    return cluster == ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getPersistentLocalId(entity) + 1;
  }

  public Entity getDuplicates(Entity entity) {
    // The first issue reached over an inward duplicate link, or null when there is none.
    return QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate())));
  }

  /**
   * Follows inward duplicate links depth first and returns the first end it reaches. The visited
   * set is created only once a link exists. For C to B to A, it returns A. In a cycle between A
   * and B starting at A, it reaches B, finds A already seen, and returns B.
   */
  private Entity duplicatesRootSearch(Set<Entity> was, Entity entity) {
    DirectedLink duplicatedParent = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    for (Entity duplicatedIssue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicatedParent))) {
      if (!(EntityOperations.equals(duplicatedIssue, null))) {
        if (was == null) {
          was = new HashSet<Entity>();
        }
        was.add(entity);
        if (!(was.contains(duplicatedIssue))) {
          Entity root = ((IssueImpl) DnqUtils.getPersistentClassInstance(duplicatedIssue, "Issue")).duplicatesRootSearch(was, duplicatedIssue);
          if (!(EntityOperations.equals(root, null))) {
            return root;
          }
        }
      }
    }
    return entity;
  }

  public Entity getRootDuplicate(Entity entity) {
    // Starts the search with no visited set, which the search creates on the first link it
    // follows.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).duplicatesRootSearch(null, entity);
  }

  public String getUrl(Entity entity) {
    // Uses the configured base URL, never a request-relative one.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getUrl(false, entity);
  }

  public String getUrl(boolean local, Entity entity) {
    String prefix;
    // local takes effect only during request processing. Elsewhere the prefix is baseUrl from
    // notificationsConfig, and a prefix P with id DEMO-7 gives P/issue/DEMO-7.
    if (local && BaseApplication.isInsideRequestProcessing()) {
      // relative on pages, absolute in feeds
      prefix = UrlUtil.getRootURI();
    } else {
      prefix = (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null);
    }

    return prefix + "/issue/" + ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity);
  }

  public boolean hasVote(Entity user, Entity entity) {
    if (isDuplicateRoot(entity)) {
      // For a root, the user has a vote if he reported or voted for any issue of the cluster.
      // Otherwise he must be among this issue's voters; being its reporter does not count.
      return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.query(null, "Issue", new Or(new LinkEqual("reporter", user), new LinkEqual("voters", user))), ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateCluster(entity))));
    } else {
      return QueryOperations.contains(QueryOperations.query(null, "Issue", new LinkEqual("voters", user)), entity);
    }
  }

  public boolean canVote(Entity currentUser, Entity entity) {
    // Voting needs a user who is not the reporter, not a guest, and without a vote by hasVote's
    // rules. canUnvote below asks the same, except that a vote must exist.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity));
  }

  public boolean canUnvote(Entity currentUser, Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity);
  }

  /**
   * Returns a localized message when the vote is refused, or null when it was toggled. An existing
   * vote is checked first, then the reporter, then the guest.
   */
  public String toggleVote(Entity entity) {
    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();

    if (((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity)) {
      unvote(currentUser, entity);
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_vote_for_an_issue_that_you_reported");

    } else if (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Guest_can_t_vote_for_issues");

    } else {
      vote(currentUser, entity);
    }
    return null;
  }

  public void vote(Entity currentUser, Entity entity) {
    if (canVote(currentUser, entity)) {
      // The voters link and the votes counter change together, and vote and unvote each check
      // their own precondition again.
      UndirectedAssociationSemantics.createManyToMany(entity, "voters", "votedIssues", currentUser);
      PrimitiveAssociationSemantics.set(entity, "votes", ((Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null)) + 1, Integer.class);
    }
  }

  public void unvote(Entity currentUser, Entity entity) {
    if (canUnvote(currentUser, entity)) {
      UndirectedAssociationSemantics.removeManyToMany(entity, "voters", "votedIssues", currentUser);
      PrimitiveAssociationSemantics.set(entity, "votes", ((Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null)) - 1, Integer.class);
    }
  }

  /**
   * Sets votes from current links. An issue with an inward duplicate link gets its own voter
   * count. Otherwise it counts the distinct voters and reporters across its live cluster, leaving
   * out this issue's reporter. Each issue is recounted once per request when a data holder exists.
   */
  public void recountVotes(Entity entity) {
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null && dto.areVotesRecountedFor(entity)) {
      // votes for this issue are already recounted in the current request
      return;
    }
    DirectedLink duplicates = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    if (!(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates)))) {
      // not duplicate root
      PrimitiveAssociationSemantics.set(entity, "votes", AssociationSemantics.getToManySize(entity, "voters"), Integer.class);
    } else {
      final Iterable<Entity> cluster = ListSequence.fromList(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateClusterUnflushed(entity)._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });

      Entity reporter = AssociationSemantics.getToOne(entity, "reporter");
      // -1 stands for no reporter, and user ids are compared against it.
      long reporterId = EntityOperations.equals(reporter, null) ? -1 : ((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getPersistentLocalId(reporter);
      LongHashSet votersAndReporters = new LongHashSet();
      // Example: the root's reporter is R and its voters are U1 and U2; a duplicate reported by U3
      // has voters U1 and R. The set becomes U1, U2, U3, and votes becomes 3.
      for (Entity issue : Sequence.fromIterable(cluster)) {
        // count voters
        for (Entity user : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters"))) {
          long userId = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPersistentLocalId(user);
          if (userId != reporterId) {
            votersAndReporters.add(userId);
          }
        }
        // count reporter
        reporter = AssociationSemantics.getToOne(issue, "reporter");
        long userId = EntityOperations.equals(reporter, null) ? -1 : ((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getPersistentLocalId(reporter);
        if (userId != reporterId) {
          votersAndReporters.add(userId);
        }
      }
      PrimitiveAssociationSemantics.set(entity, "votes", votersAndReporters.size(), Integer.class);
    }
    // Marked only after the count is written, so an earlier return above leaves the mark as it
    // was.
    if (dto != null) {
      dto.votesRecountedFor(entity);
    }

  }

  /**
   * Drafts show a localized label instead of an id. Otherwise shortName and number are joined by a
   * hyphen, so DEMO and 7 give "DEMO-7", and a number of 0 or below gives "DEMO-???".
   */
  public void appendId(StringBuilder builder, Entity entity) {
    if (isDraft(entity)) {
      builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Draft"));
    } else {
      builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null));
      builder.append('-');
      long numberInProject = (Long) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
      if (numberInProject <= 0) {
        builder.append("???");
      } else {
        builder.append(numberInProject);
      }
    }
  }

  public void updateVotesForDuplicates(Entity entity) {
    // Collects the issues whose votes must be recounted. As a set, it recounts each one once per
    // call.
    final Set<Entity> toRecount = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
    DirectedLink duplicates = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    // oldDup is the issue this one was linked to as duplicate before the link was removed in this
    // transaction. It is loaded again by persistent id, and becomes null if it is gone from the
    // database.
    Entity oldDup = QueryOperations.getFirst(IssueLinkPrototypeUtil.getRemoveLinkedIssues(entity, duplicates));
    if (!(EntityOperations.equals(oldDup, null))) {
      try {
        oldDup = DnqUtils.fromPersistentId(DnqUtils.toPersistentId(oldDup));
      } catch (EntityRemovedInDatabaseException eride) {
        oldDup = null;
      }
    }
    Entity newDup = QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates));

    // votes dropped in this transaction and the current user no longer votes here, so he has
    // unvoted. His votes are then also removed from every live issue in the cluster, and those
    // issues are queued for recount.
    if (((Integer) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "votes", Integer.class, null)) > (Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null) && !(QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
      // removed voter should clean up from his votes in duplicate cluster
      final Iterable<Entity> cluster = ListSequence.fromList(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateClusterUnflushed(entity)._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });

      Sequence.fromIterable(cluster).visitAll(new IVisitor<Entity>() {
        public void visit(Entity issue) {
          // An issue qualifies if it has voters, or voters added in this transaction, and the
          // current user is among its voters.
          if ((Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).isNotEmpty() || !(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) issue, "voters")))) && Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).contains(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
            UndirectedAssociationSemantics.removeManyToMany(issue, "voters", "votedIssues", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
            toRecount.add(issue);
          }
        }
      });
    }

    // When the duplicate target changed, the old root is recounted if the old target still exists.
    // The new root is recounted when there was an old link or the issue had votes before.
    if (!(EntityOperations.equals(oldDup, newDup))) {
      if (!(EntityOperations.equals(oldDup, null)) && !(EntityOperations.isRemoved(oldDup))) {
        toRecount.add(((IssueImpl) DnqUtils.getPersistentClassInstance(oldDup, "Issue")).getRootDuplicate(oldDup));
      }
      if (!(EntityOperations.equals(oldDup, null)) || ((Integer) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "votes", Integer.class, null)) != 0) {
        if (!(EntityOperations.equals(newDup, null))) {
          toRecount.add(((IssueImpl) DnqUtils.getPersistentClassInstance(newDup, "Issue")).getRootDuplicate(newDup));
        }
      }
      // When a link was gained with none before, or lost with none after, the issue's own count
      // changes kind, so it is recounted too.
      if (EntityOperations.equals(newDup, null) || EntityOperations.equals(oldDup, null)) {
        toRecount.add(entity);
      }
    }
    if (EntityOperations.hasChanges((TransientEntity) entity, "voters")) {
      toRecount.add(entity);
    }

    // The current root is always recounted, even with no change found above.
    toRecount.add(IssueImpl.this.getRootDuplicate(entity));

    for (Entity issue : toRecount) {
      if (!(EntityOperations.equals(issue, null))) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).recountVotes(issue);
      }
    }

  }

  /**
   * Counts comments whose deleted flag is false or unset. For comments ok, deleted, ok the count
   * is 2. The first live secured comment stores -1 and stops the loop, which getCommentsCount
   * reads as needing a per-user count.
   */
  public int updateCommentsCount(Entity entity) {
    int result = 0;
    for (Entity comment : AssociationSemantics.getToMany(entity, "comments")) {
      if (!((Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false))) {
        result++;
        if (((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).isSecured(comment)) {
          PrimitiveAssociationSemantics.set(entity, "commentsCount", -1, Integer.class);
          return -1;
        }
      }
    }
    PrimitiveAssociationSemantics.set(entity, "commentsCount", result, Integer.class);
    return result;
  }

  /**
   * Runs only when this issue's links changed. A cluster of one or no live issues clears the
   * root's mark and stops. Otherwise every live cluster issue gets the value root local id plus
   * one.
   */
  public void updateDuplicateCluster(Entity entity) {
    if (IssueLinkPrototypeUtil.hasLinksChanges(entity)) {
      Tuples._2<Entity, List<Entity>> duplicateCluster = IssueImpl.this.getDuplicateClusterUnflushed(entity);
      Entity root = duplicateCluster._0();

      final Iterable<Entity> cluster = ListSequence.fromList(duplicateCluster._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });

      if (QueryOperations.getSize(cluster) <= 1) {
        PrimitiveAssociationSemantics.set(root, "duplicateCluster", null, Long.class);
        return;
      }

      long clusterId = ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root) + 1;
      Iterable<Entity> markedCluster = QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", clusterId));
      // The query is instantiated to reach the store's iterable. EMPTY means no issue carries the
      // value yet, so all are marked in the else branch.
      EntityIterableBase clusterInstance = ((EntityIterableBase) ((TreeKeepingEntityIterable) markedCluster).instantiate()).getSource();
      if (clusterInstance != EntityIterableBase.EMPTY) {
        // The already-marked ids are turned into a set within the current store transaction, so
        // membership is checked by type id and local id without loading entities.
        EntityIdSet clusterSet = clusterInstance.<EntityIdSet>toSet((PersistentStoreTransaction) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getCurrentTransaction());
        int issueTypeId = entity.getId().getTypeId();

        // set the cluster id only on issues that do not carry it yet
        for (Entity issue : Sequence.fromIterable(cluster)) {
          if (!(clusterSet.contains(issueTypeId, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue)))) {
            PrimitiveAssociationSemantics.set(issue, "duplicateCluster", clusterId, Long.class);
          }
        }
      } else {
        for (Entity issue : Sequence.fromIterable(cluster)) {
          PrimitiveAssociationSemantics.set(issue, "duplicateCluster", clusterId, Long.class);
        }
      }
    }
  }

  @Nullable
  public static Entity fromId(String id) {
    // A null id gives null without asking the cache.
    if (id == null) {
      return null;
    }
    return ((IssueIdCache) ServiceLocator.getBean("issueIdCache")).fromId(id, true);
  }

  /**
   * Per-thread switches: Boolean.TRUE means disabled, and no value means enabled. DISABLE_UPDATE
   * is read by update through isUpdateEnabled.
   */
  private static final ThreadLocal<Boolean> DISABLE_UPDATE = new ThreadLocal<Boolean>();
  public final static ThreadLocal<Boolean> DISABLE_DUPLICATES_PROCESSING = new ThreadLocal<Boolean>();

  /**
   * One minute: updates closer than this to creation count as instant.
   */
  private static final long INSTANT_UPDATE_MILLIS = 60 * 1000L;

  /**
   * One or more letters, digits or underscores, a hyphen, then digits: "DEMO_2-15" matches, while
   * "DEMO-" and a draft label do not.
   */
  public static final String ISSUE_ID_REGEX = "[a-zA-Z0-9_]+\\-\\d+";

  public static void setUpdateEnabled(boolean value) {
    // Enabling removes the thread's value rather than storing false, so no value is left on the
    // thread.
    if (value) {
      DISABLE_UPDATE.remove();
    } else {
      DISABLE_UPDATE.set(Boolean.TRUE);
    }
  }

  public static void setDuplicatesProcessingEnabled(boolean value) {
    if (value) {
      DISABLE_DUPLICATES_PROCESSING.remove();
    } else {
      DISABLE_DUPLICATES_PROCESSING.set(Boolean.TRUE);
    }
  }


  public static boolean isUpdateEnabled() {
    Boolean b = DISABLE_UPDATE.get();
    // No value or false both mean updates are on.
    return b == null || b.booleanValue() == false;
  }

  public static boolean isDuplicatesProcessingEnabled() {
    Boolean disabled = DISABLE_DUPLICATES_PROCESSING.get();
    // Same convention as isUpdateEnabled, for the duplicates switch.
    return disabled == null || !disabled.booleanValue();
  }

  public static boolean isEmptyDescriptionText(String text) {
    // Only null or zero length counts as empty, so "  " is not empty.
    return text == null || text.length() == 0;
  }

  public static boolean isEmptySummaryText(String text) {
    return text == null || text.length() == 0;
  }
}
