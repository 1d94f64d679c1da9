/*
 * Stores files attached to issues as entities, and edits their draft state, visibility, content
 * and owning issue. The static constructor turns an uploaded FileItem into an attachment with
 * name, extension, mime type, size, content blob and creation time, and links it to its author and
 * issue. The instance methods take the entity as an explicit _this argument and read or change its
 * properties and links. The static helpers check whether a user may create attachments on an issue
 * and move attachments between issues. run must register this instance under the entity type,
 * because the constructor and setDraft look it up by that name.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.Collection;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"RedundantIfStatement", "RedundantSuppression"})
public class IssueAttachmentImpl extends jetbrains.charisma.persistent.BaseAttachmentImpl {
  // Entity type name used to register and look up this class instance, and passed to _constructor
  // as the type of each new attachment.
  private static String __ENTITY_TYPE__ = "IssueAttachment";

  @Override
  public void run() {
    // Registers this object as the class instance for "IssueAttachment"; the
    // getPersistentClassInstance calls in constructor depend on this registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  // For the "author" link, the violation's description reports the source attachments under a
  // localized heading, truncated when trunc is set; any other link name gets a plain
  // IncomingLinkViolation.
  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> srcEntities, Entity tgtEntity, boolean trunc) {
              return ConstraintsErrorMessageUtil.createReportAboutAttachments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachment.author_of_attachments_in", new Object[]{}), srcEntities, trunc);
            }
          }
          );
        }
      }
      ;
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * A file the user attaches to the issue now, kept in the issue's attachments; a draft one (seen only by its
   * author) while it belongs to a comment draft.
   */
  public static Entity constructor(FileItem item, Entity issue, Entity author, boolean draft) {
    Entity attachment = ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    // getName drops any directory part of the uploaded name, so "C:\docs\a.png" becomes "a.png"
    // and the extension stored on the next line is "png".
    String name = FilenameUtils.getName(item.getName());
    PrimitiveAssociationSemantics.set(attachment, "name", name, String.class);
    PrimitiveAssociationSemantics.set(attachment, "extension", FilenameUtils.getExtension(name), String.class);
    // The mime type comes from the upload's content type first, then from a guess based on the
    // file name, and "application/octet-stream" is used when both are null.
    String mimeType = item.getContentType() != null ? item.getContentType() : URLConnection.guessContentTypeFromName(name);
    PrimitiveAssociationSemantics.set(attachment, "mimeType", mimeType != null ? mimeType : "application/octet-stream", String.class);
    PrimitiveAssociationSemantics.set(attachment, "size", item.getSize(), Long.class);
    // item.get() returns the whole upload as one byte array, which becomes the content blob.
    PrimitiveAssociationSemantics.setBlob(attachment, "content", new ByteArrayInputStream(item.get()));
    PrimitiveAssociationSemantics.set(attachment, "created", System.currentTimeMillis(), Long.class);
    // The attachment's "issue" link and the issue's "attachments" link are set as two separate
    // steps, so both directions stay consistent.
    DirectedAssociationSemantics.setToOne(attachment, "author", author);
    DirectedAssociationSemantics.setToOne(attachment, "issue", issue);
    DirectedAssociationSemantics.createToMany(issue, "attachments", attachment);
    ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, __ENTITY_TYPE__)).setDraft(draft, attachment);
    return attachment;
  }

  @NotNull
  public Long getUpdated(final Entity _this) {
    // Falls back from "updated" to "created", and then to 0 when neither is set, so the @NotNull
    // result is never null.
    Long updated = PrimitiveAssociationSemantics.get(_this, "updated", null);
    Long result = (updated == null ? PrimitiveAssociationSemantics.get(_this, "created", null) : updated);
    if (result == null) {
      return 0L;
    }
    return result;
  }

  // true is stored as Boolean true, while false clears the property to null, so false and unset
  // look the same in storage.
  public void setDraft(boolean v, final Entity _this) {
    if (v) {
      PrimitiveAssociationSemantics.set(_this, "draft", Boolean.valueOf(true), Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(_this, "draft", null);
    }
  }

  public void setPermittedGroup(Entity v, final Entity _this) {
    // Both the group and the user restrictions are cleared first, so after the call at most one
    // permitted group is left.
    UndirectedAssociationSemantics.clearManyToMany(_this, "permittedGroup", "securedAttachments");
    UndirectedAssociationSemantics.clearManyToMany(_this, "permittedUser", "visibleAttachments");
    // A null group, or a group flagged allUsersGroup, leaves the attachment with no restriction,
    // and isSecured then returns false.
    if (!(EntityOperations.equals(v, null)) && !(PrimitiveAssociationSemantics.get(v, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.createManyToMany(_this, "permittedGroup", "securedAttachments", v);
    }
  }

  // Replaces all restrictions with the given groups and users; with two empty iterables the
  // attachment is left unrestricted.
  public void setPermitted(Iterable<Entity> groups, Iterable<Entity> users, final Entity _this) {
    UndirectedAssociationSemantics.clearManyToMany(_this, "permittedGroup", "securedAttachments");
    UndirectedAssociationSemantics.clearManyToMany(_this, "permittedUser", "visibleAttachments");
    Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(_this, "permittedGroup", "securedAttachments", it);
      }
    }
    );
    Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(_this, "permittedUser", "visibleAttachments", it);
      }
    }
    );
  }

  public boolean isSecured(final Entity _this) {
    // An attachment is secured when it has at least one permitted group or at least one permitted
    // user.
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(_this, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.getToMany(_this, "permittedUser")));
  }

  // Overwrites size, mime type and content from the Base64 data, clears metaData and sets the
  // charset to UTF-8.
  public void updateFromBase64(Base64Attach v, final Entity _this) {
    PrimitiveAssociationSemantics.set(_this, "size", Long.valueOf(v.getSize()), Long.class);
    PrimitiveAssociationSemantics.set(_this, "mimeType", v.getMimeType(), String.class);
    PrimitiveAssociationSemantics.setBlob(_this, "content", v.getContent());
    PrimitiveAssociationSemantics.set(_this, "metaData", null, String.class);
    PrimitiveAssociationSemantics.set(_this, "charset", "UTF-8", String.class);

    // Derive the file extension from the mime type
    String mime = (String) PrimitiveAssociationSemantics.get(_this, "mimeType", String.class, null);
    // Slashes become dots so that the subtype reads as an extension: "image/png" becomes
    // "image.png", giving "png". A mime type without a dot or slash gives "", and then the old
    // extension is kept.
    String newExt = FilenameUtils.getExtension(mime.replaceAll("/", "."));
    if (newExt != null && newExt.length() > 0) {
      PrimitiveAssociationSemantics.set(_this, "extension", newExt, String.class);
    }

    // When the new content is an image, the thumbnails that point at this attachment through
    // imageFile are removed, because they were made from the old content.
    if (this.isImage(_this)) {
      for (Entity entityToRemove : QueryOperations.query(null, "AttachmentThumbnail", new LinkEqual("imageFile", _this))) {
        EntityOperations.remove(entityToRemove);
      }
    }
  }

  public static boolean canCreateAttachment(final Entity issue) {
    // Same check as the two-argument form, applied to the user returned by the currentUser bean.
    return canCreateAttachment(issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public static boolean canCreateAttachment(final Entity issue, final Entity user) {
    // A null issue skips the read check; otherwise a user who cannot read the issue is refused
    // before the project permission is checked.
    if (!(EntityOperations.equals(issue, null)) && !(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ, user))) {
      return false;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueAttachment", Operation.CREATE, AssociationSemantics.getToOne(issue, "project"), user);
  }

  // Each attachment is taken off the source's list, added to the target's list, and its own
  // "issue" link is pointed at the target.
  public static void moveAttachments(final Entity source, final Entity target) {
    Sequence.fromIterable(AssociationSemantics.getToMany(source, "attachments")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(source, "attachments", it);
        DirectedAssociationSemantics.createToMany(target, "attachments", it);
        DirectedAssociationSemantics.setToOne(it, "issue", target);
      }
    }
    );
  }

}
