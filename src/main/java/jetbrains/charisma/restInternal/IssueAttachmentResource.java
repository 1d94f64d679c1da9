/*
 * Handles one POST that uploads files to an issue and, when a comment or draft is named, to that
 * comment too. All checks run before any file is read: the caller is logged in, may read the issue
 * and may attach to it. For a named comment, that comment must also belong to the issue, and the
 * caller must be allowed to change it. Each uploaded file then becomes one attachment, optionally
 * visible to the uploader only, and the ids are joined into the text answer.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.fileupload.FileItem;

/**
 * The upload of the page's attach actions: the files of the multipart request become attachments of the issue,
 * and of its comment or comment draft unless the comment is "new". A secure one is seen only by its author until
 * its visibility is set. Answers the ids of the attachments, one a line.
 */
@Path("/issueInternal/{issue}/attachment")
@Produces("text/plain;charset=UTF-8")
@Transactional
public class IssueAttachmentResource implements Resource {
  public IssueAttachmentResource() {
  }

  @POST
  @Path("/{comment}")
  public String post_Attachment(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("commentOrDraftById") @PathParam("comment") Entity comment, @QueryParam("secure") boolean secure) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (!(IssueAttachmentImpl.canCreateAttachment(issue, user))) {
      throw new ForbiddenException("You have no permission to attach files to this issue.");
    }
    // Whether the comment is a draft decides both who may attach to it and the draft flag each new
    // attachment gets; DraftCommentImpl.report clears that flag when the draft is posted.
    boolean draft = DnqUtils._instanceOf(comment, "DraftComment");
    if (!(EntityOperations.equals(comment, null))) {
      // A comment of another issue is rejected with 400, so files are never attached across
      // issues.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(comment, "issue"), issue))) {
        throw new BadRequestException("The comment is not one of the issue.");
      }
      // A draft may be changed only by its owner; a posted comment needs UPDATE access through the
      // comment security service for this user.
      if (draft ? !(EntityOperations.equals(AssociationSemantics.getToOne(comment, "owner"), user)) : !(((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible(comment, Operation.UPDATE, user))) {
        throw new ForbiddenException("You can't attach files to this comment.");
      }
    }
    Iterable<FileItem> items;
    try {
      // Read only after all the checks above have passed.
      items = FileUploadRequestProcessor.getFileItems();
    } catch (IllegalArgumentException e) {
      // larger than the limit of the program's settings, or not a multipart request
      throw new BadRequestException(e.getMessage());
    }
    List<String> ids = new ArrayList<String>();
    for (FileItem item : items) {
      Entity attachment = IssueAttachmentImpl.constructor(item, issue, user, draft);
      // A secure attachment gets no groups and a one-element user list holding the uploader.
      if (secure) {
        ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setPermitted(new ArrayList<Entity>(), List.of(user), attachment);
      }
      // Without a comment the attachment belongs to the issue only.
      if (!(EntityOperations.equals(comment, null))) {
        ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).addAttachment(attachment, comment);
      }
      ids.add(attachment.toIdString());
    }
    // Checked after the loop: an upload with no file items creates nothing and answers 400.
    if (ids.isEmpty()) {
      throw new BadRequestException("No file sent.");
    }
    // Two files give two ids separated by one newline, with no trailing newline.
    return String.join("\n", ids);
  }
}
