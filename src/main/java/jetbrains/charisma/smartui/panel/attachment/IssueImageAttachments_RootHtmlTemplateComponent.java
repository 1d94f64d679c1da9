/*
 * Renders a page listing an issue's image attachments that the current user may see, each with its
 * name, formatted size and inline image, or a "no image attachments" notice. When an action
 * controller drives the component, initTemplateParameters resolves the "issue" parameter from the
 * action's string parameter. onEnter filters and sorts the attachments into the images field,
 * which renderTemplate reads afterwards. Access needs READ_ISSUE for the current user, and the
 * page title is built from the issue id and the application name.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueImageAttachments_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Filtered, image-only, sorted attachments of the issue; null until onEnter runs, so
   * renderTemplate depends on onEnter having filled it first.
   */
  private Iterable<Entity> images;

  public IssueImageAttachments_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With only parameters given, the template name defaults to "IssueImageAttachments" and both the
   * controller and the parent are null.
   */
  public IssueImageAttachments_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueImageAttachments", templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent() {
    super(null, null, "IssueImageAttachments");
  }

  /**
   * Puts a localized "title" into the layout parameters, passing the builder context, the
   * HTML-escaped issue id (read through the "issue" template parameter) and the HTML-escaped
   * application name as message arguments.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueImageAttachments.{issue}_image_attachments_|_{YouTrack}", new Object[]{builderContext, HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))), HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  /**
   * Grants access only if the current user, wrapped as a UserImpl, has READ_ISSUE; the user entity
   * from the "currentUser" bean is also passed to hasPermission.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return this._UserImpl_wrapper().hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void onEnter() {
    // The attachment security service first removes attachments the current user may not see, so
    // image filtering and sorting work only on permitted files.
    Iterable<Entity> allowed = ((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(this._IssueImpl_wrapper().getAttachments(((Entity) getTemplateParameters().get("issue"))));
    // The image filter keeps only files whose PersistentFileImpl reports isImage; wrapping the
    // result in a query over "IssueAttachment" lets it be sorted by the "created" property.
    images = QueryOperations.query(Sequence.fromIterable(allowed).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return _PersistentFileImpl_wrapper(it).isImage(it);
      }
    }), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Either one block per image is written, or, when nothing passes the filters, a single
    // "nothing" block.
    if (!(QueryOperations.isEmpty(images))) {
      for (Entity image : images) {
        builderContext.appendIndent();
        // The caption comes from a localized message whose first argument is a callback writing
        // the file name in bold, and whose second is the escaped size from
        // MaintenanceUtil.formatFileSize applied to the "size" property.
        builderContext.append("<div>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueImageAttachments.{image_name}_{size}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<strong>");
            builderContext.append(HtmlStringUtil.html(_PersistentFileImpl_wrapper(image).getName(image)));
            builderContext.append("</strong>");
          }
        }, HtmlStringUtil.html(MaintenanceUtil.formatFileSize((Long) PrimitiveAssociationSemantics.get(image, "size", Long.class, null)))});
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The file URL is HTML-escaped because it is written inside the src attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(image, null, null, true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        // The alt text repeats the escaped file name, so the image is still labelled if it fails
        // to load.
        builderContext.append(HtmlStringUtil.html(_PersistentFileImpl_wrapper(image).getName(image)));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // A rule and a line break follow each image to separate consecutive entries.
        builderContext.append("<hr/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
    } else {
      // Empty case: a div with class "nothing" wraps an h3 holding the localized notice, with the
      // indent raised for the heading and lowered again before the closing tag.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"nothing\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h3");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueImageAttachments.Issue_has_no_image_attachments", builderContext, new Object[]{});
      builderContext.append("</h3>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * When an action controller is present, the "issue" action parameter arrives as a string and is
   * converted to an Entity by the typeConvertManager; otherwise the superclass supplies the
   * parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("issue", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("issue")), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Wraps the current user entity as UserImpl so permission checks can be called on it.
   */
  private UserImpl _UserImpl_wrapper() {
    return (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
  }

  /**
   * Wraps an attachment entity as PersistentFileImpl to reach its image test and name.
   */
  private PersistentFileImpl _PersistentFileImpl_wrapper(Entity file) {
    return (PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile");
  }

  /**
   * Wraps the "issue" template parameter as IssueImpl to read its attachments.
   */
  private IssueImpl _IssueImpl_wrapper() {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue");
  }
}
