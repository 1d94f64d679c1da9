/*
 * Renders the comments toggle, the permission-group icon and the attachment preview block for the
 * issue held in the template parameter "issue". Two passes apply the same conditions.
 * doBuildComponentTree builds or reuses the child components without output. renderTemplate writes
 * the HTML and builds the same children, reusing an existing child by name when one is found. The
 * comments block appears only when the comments field is visible to the current user, and the
 * attachment link and popup appear only when the issue has attachments. The showPopup event
 * handler later looks up the child "tpl" registered during these passes to reload the thumbnail
 * list and open the popup.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentsTitle2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class IssueAttachmentCommentsDate_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller, parent, template name and
   * parameters they pass on; the two with no name argument fix the template name to
   * IssueAttachmentCommentsDate, with no controller or parent.
   */
  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fullTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, fullTemplateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fullTemplateName) {
    super(null, parentTemplateComponent, fullTemplateName);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, String fullTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, fullTemplateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String fullTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, fullTemplateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentCommentsDate", templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentCommentsDate");
  }

  @Override
  protected void initEventHandlers() {

    // Registers showPopup under the event path built from methodCall_showPopup; this is the only
    // route into showPopup in this class.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      public void handle() {
        showPopup();
      }
    });

  }

  /**
   * Fills in only missing keys, so a value the parent already passed, including true, is kept.
   * Because of the false default, the commentsExpanded value cast to Boolean for the ct child is
   * not null once onEnter has run.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> params, TBuilderContext _context) {

    IField predefinedFieldComments;
    {
      predefinedFieldComments = (IField) ServiceLocator.getBean("predefinedFieldComments");
    }
    CurrentUserProvider currentUser;
    {
      currentUser = (CurrentUserProvider) ServiceLocator.getBean("currentUser");
    }
    // Both services are fetched from the service locator on every render, and the comments block
    // is written only when the comments field is visible to the user returned by
    // currentUser.get().
    if (predefinedFieldComments.isVisible(currentUser.get())) {
      _context.appendIndent();
      _context.append("<div");
      _context.append(" cn=\"");
      // The cn attribute carries the component's ref path for toggleComment; previewAttachedFiles
      // and attachedFilesPopup below use the same pattern.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("toggleComment"));
      _context.append("\"");
      {
        HtmlComponentUtil.addTemplateParamAttributes(_context);
      }
      _context.append(" id=\"");
      {
        // The full labeled input name goes through checkId and is then HTML-escaped before it
        // becomes the element id.
        _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("toggleComment")})));
      }
      _context.append("\"");
      _context.append(" class=\"toggleComments\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      {
        _context.appendIndent();
        TemplateComponent _refContainer = null;
        // A fresh parameter map is built on every render, so the ct child gets the current issue
        // and commentsExpanded flag, plus isAttribute fixed to true.
        Map<String, Object> _params = TemplateComponent.newParamsMap();
        _params.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        _params.put("isAttribute", true);
        _params.put("commentsExpanded", (Boolean) _context.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
        _refContainer = _context.getCurrentTemplateComponent();
        TemplateComponent ctTemplateComponent = null;
        if (_refContainer != null) {
          String ctTemplateName = "ct";
          // If the previous tree has a child named ct, that same instance is kept and only its
          // parameters are replaced, so its own fields persist across re-renders; otherwise a new
          // child is created under this component.
          ctTemplateComponent = (TemplateComponent) _context.getOldChildTemplateComponent(ctTemplateName);
          if (ctTemplateComponent == null) {
            ctTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(_refContainer, ctTemplateName, _params);
          } else {
            ctTemplateComponent.setTemplateParameters(_params);
          }
        } else {
          // With no current component, the child is created detached, with no controller, parent
          // or name.
          ctTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(null, null, null, _params);
        }
        ctTemplateComponent.setRefName("ct");
        TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
        if (_parentTemplateComponent != null) {
          // Registering the child with the current component lets later lookups by template name
          // find this instance.
          _parentTemplateComponent.addChildTemplateComponent(ctTemplateComponent.getTemplateName(), ctTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(ctTemplateComponent, _context);
        _context.appendNewLine();
      }
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</div>");
      _context.appendNewLine();
    }

    {
      // The permission-group icon is built on every render, whatever the comment visibility or
      // attachment state, and it receives only the issue.
      TemplateComponent _refContainer = null;
      Map<String, Object> _params = TemplateComponent.newParamsMap();
      _params.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _refContainer = _context.getCurrentTemplateComponent();
      TemplateComponent IssuePermittedGroupIconTemplateComponent = null;
      if (_refContainer != null) {
        String IssuePermittedGroupIconTemplateName = "IssuePermittedGroupIcon";
        IssuePermittedGroupIconTemplateComponent = (TemplateComponent) _context.getOldChildTemplateComponent(IssuePermittedGroupIconTemplateName);
        if (IssuePermittedGroupIconTemplateComponent == null) {
          IssuePermittedGroupIconTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(_refContainer, IssuePermittedGroupIconTemplateName, _params);
        } else {
          IssuePermittedGroupIconTemplateComponent.setTemplateParameters(_params);
        }
      } else {
        IssuePermittedGroupIconTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, _params);
      }
      IssuePermittedGroupIconTemplateComponent.setRefName("IssuePermittedGroupIcon");
      TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        _parentTemplateComponent.addChildTemplateComponent(IssuePermittedGroupIconTemplateComponent.getTemplateName(), IssuePermittedGroupIconTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(IssuePermittedGroupIconTemplateComponent, _context);
    }

    // Resolves the IssueImpl persistent class for the issue entity and asks it whether that same
    // entity has attachments; the link and the popup are written only when it does.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      _context.append(_context.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      _context.append("\"");
      {
        HtmlComponentUtil.addTemplateParamAttributes(_context);
      }
      _context.append(" id=\"");
      {
        _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles")})));
      }
      _context.append("\"");
      _context.append(" class=\"issue-attachment-ico\"");
      // The link's href is javascript:void(0), so a click does not navigate; its body is a single
      // non-breaking space.
      _context.append(" href=\"javascript:void(0)\">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append("&nbsp;");
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</a>");

      _context.appendNewLine();

      _context.appendIndent();
      _context.append("<div");
      _context.append(" cn=\"");
      // The popup container is a jt-panel popupComponent div; showPopup opens it through
      // HtmlPopupComponent.show, using the widget looked up for attachedFilesPopup.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
      _context.append("\"");
      {
        HtmlComponentUtil.addTemplateParamAttributes(_context);
      }
      _context.append(" id=\"");
      {
        _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup")})));
      }
      _context.append("\"");
      _context.append(" class=\"jt-panel popupComponent\"");
      _context.append(">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append("<div class=\"jt-panel-content\">");
      {
        TemplateComponent _refContainer = null;
        // The tpl child renders the thumbnail list for the issue inside the panel content;
        // showPopup reloads it by this ref name.
        Map<String, Object> _params = TemplateComponent.newParamsMap();
        _params.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        _refContainer = _context.getCurrentTemplateComponent();
        TemplateComponent tplTemplateComponent = null;
        if (_refContainer != null) {
          String tplTemplateName = "tpl";
          tplTemplateComponent = (TemplateComponent) _context.getOldChildTemplateComponent(tplTemplateName);
          if (tplTemplateComponent == null) {
            tplTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(_refContainer, tplTemplateName, _params);
          } else {
            tplTemplateComponent.setTemplateParameters(_params);
          }
        } else {
          tplTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, _params);
        }
        tplTemplateComponent.setRefName("tpl");
        TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
        if (_parentTemplateComponent != null) {
          _parentTemplateComponent.addChildTemplateComponent(tplTemplateComponent.getTemplateName(), tplTemplateComponent);
        }
        new AbstractWrapper(tplTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext context) {
            return false;
          }
        };

        TemplateComponent.buildTemplateComponent(tplTemplateComponent, _context);
      }
      // Closes the jt-panel-content div opened before the tpl child; the outer popup div is closed
      // next.
      _context.append("</div>");

      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</div>");
      _context.appendNewLine();
    }
  }

  /**
   * Applies the same conditions and child names as renderTemplate but writes no HTML, so the
   * component tree holds the same ct, IssuePermittedGroupIcon and tpl children that the markup
   * refers to. A condition changed in one method needs the same change in the other.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> _templateParameters, TBuilderContext _context) {

    IField predefinedFieldComments;
    {
      predefinedFieldComments = (IField) ServiceLocator.getBean("predefinedFieldComments");
    }
    CurrentUserProvider currentUser;
    {
      currentUser = (CurrentUserProvider) ServiceLocator.getBean("currentUser");
    }
    if (predefinedFieldComments.isVisible(currentUser.get())) {
      Map<String, Object> _params = TemplateComponent.newParamsMap();
      {
        _params.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        _params.put("isAttribute", true);
        _params.put("commentsExpanded", (Boolean) _context.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      }
      TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
      TemplateComponent ctTemplateComponent = null;
      if (_parentTemplateComponent != null) {
        String ctTemplateName = "ct";
        ctTemplateComponent = (TemplateComponent) _context.getOldChildTemplateComponent(ctTemplateName);
        // Here an existing child is updated first and a new one is created otherwise; in both
        // cases it is then registered under its template name.
        if (ctTemplateComponent != null) {
          ctTemplateComponent.setTemplateParameters(_params);
        } else {
          ctTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(_parentTemplateComponent, ctTemplateName, _params);
        }
        _parentTemplateComponent.addChildTemplateComponent(ctTemplateComponent.getTemplateName(), ctTemplateComponent);
      } else {
        // Without a current component, the child is made with the parameters-only constructor
        // rather than the null-argument form used during rendering.
        ctTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(_params);
      }
      TemplateComponent.buildComponentTree(ctTemplateComponent, _context);
    }

    {
      Map<String, Object> _params = TemplateComponent.newParamsMap();
      {
        _params.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      }
      TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
      TemplateComponent IssuePermittedGroupIconTemplateComponent = null;
      if (_parentTemplateComponent != null) {
        String IssuePermittedGroupIconTemplateName = "IssuePermittedGroupIcon";
        IssuePermittedGroupIconTemplateComponent = (TemplateComponent) _context.getOldChildTemplateComponent(IssuePermittedGroupIconTemplateName);
        if (IssuePermittedGroupIconTemplateComponent != null) {
          IssuePermittedGroupIconTemplateComponent.setTemplateParameters(_params);
        } else {
          IssuePermittedGroupIconTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(_parentTemplateComponent, IssuePermittedGroupIconTemplateName, _params);
        }
        _parentTemplateComponent.addChildTemplateComponent(IssuePermittedGroupIconTemplateComponent.getTemplateName(), IssuePermittedGroupIconTemplateComponent);
      } else {
        IssuePermittedGroupIconTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(_params);
      }
      TemplateComponent.buildComponentTree(IssuePermittedGroupIconTemplateComponent, _context);
    }

    // When the issue has no attachments, no tpl child is built, so showPopup finds nothing under
    // that name.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> _params = TemplateComponent.newParamsMap();
      {
        _params.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      }
      TemplateComponent _parentTemplateComponent = _context.getCurrentTemplateComponent();
      TemplateComponent tplTemplateComponent = null;
      if (_parentTemplateComponent != null) {
        String tplTemplateName = "tpl";
        tplTemplateComponent = (TemplateComponent) _context.getOldChildTemplateComponent(tplTemplateName);
        if (tplTemplateComponent != null) {
          tplTemplateComponent.setTemplateParameters(_params);
        } else {
          tplTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(_parentTemplateComponent, tplTemplateName, _params);
        }
        _parentTemplateComponent.addChildTemplateComponent(tplTemplateComponent.getTemplateName(), tplTemplateComponent);
      } else {
        tplTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(_params);
      }
      TemplateComponent.buildComponentTree(tplTemplateComponent, _context);
    }
  }

  /**
   * Sends two command responses in order: first the freshly loaded HTML of the tpl child, then the
   * command that shows the attachedFilesPopup widget by its widget id. It needs the tpl child from
   * an earlier pass, which exists only when the issue has attachments.
   */
  private void showPopup() {
    Widget.addCommandResponseSafe((ThumbnailPreviewList_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("tpl"), HtmlTemplate.load((ThumbnailPreviewList_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("tpl")));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
  }
}
