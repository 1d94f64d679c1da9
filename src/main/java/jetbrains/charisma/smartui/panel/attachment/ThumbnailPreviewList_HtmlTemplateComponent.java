/*
 * Renders an issue's attachments as an HTML list, showing only those the viewer's permissions
 * allow and noting how many are hidden. renderTemplate opens the wrapper div and then calls
 * customBeforeRender. That call fetches the issue's attachments, filters them through the
 * attachment security service and stores counts and selections in fields, which the rest of
 * renderTemplate and doBuildComponentTree read. A single permitted attachment becomes a Preview
 * child when its file has a preview, and an Attachment child otherwise. Several permitted
 * attachments each get an Attachment child, at most shown of them; doBuildComponentTree builds the
 * same children without emitting markup.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ThumbnailPreviewList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Number of the issue's attachments left after the permission filter; 0 when the issue has none.
   * Only customBeforeRender assigns it.
   */
  private int allowed;

  /**
   * The one permitted attachment, assigned only when allowed is exactly 1.
   */
  private Entity singleAttachment;
  /**
   * Permitted attachments as returned by the security service, or an empty IssueAttachment query
   * when the issue has no attachments.
   */
  private Iterable<Entity> allowedAttachments;
  private boolean outlineLast;
  /**
   * Preview chosen by FilePreviewFactory for singleAttachment; assigned only in the allowed == 1
   * case, which is also the only place it is read.
   */
  private AttachmentPreviewTemplate previewTemplate;
  /**
   * Upper bound on attachment children rendered when several are permitted, and the threshold
   * above which the count header and View all link appear.
   */
  private int shown;
  /**
   * Attachments removed by the permission filter, i.e. the total count minus allowed.
   */
  private int securedAttachmentsSize;
  /**
   * Permitted attachments that are actually rendered, taken from getAttachmentList; assigned only
   * when more than one attachment is permitted.
   */
  private Iterable<Entity> visibleAttachments;

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ThumbnailPreviewList", templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent() {
    super(null, null, "ThumbnailPreviewList");
  }

  /**
   * Sets the cap of 3 that customBeforeRender and getAttachmentList compare allowed against.
   */
  protected void onEnter() {
    shown = 3;
  }

  @Override
  protected void renderTemplate(Map<String, Object> __rootMap__, TBuilderContext _context) {
    // The element id is derived from the labeled input name previewList and the issue entity, and
    // is registered as the refresh element id.
    String id = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("previewList"), (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    // When tryRenderHidden renders the hidden form for this id, the method stops and emits nothing
    // else.
    if (tryRenderHidden(__rootMap__, _context, id)) {
      return;
    }
    // The wrapper div carries the previewList ref path as cn and the issue converted to text by
    // the typeConvertManager bean as p0, both escaped where marked.
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("previewList"));
    _context.append("\"");
    _context.append(" p0=\"");
    _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("previewList"), (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    _context.append("\"");
    _context.append(" class=\"attach-wrapper\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    // customBeforeRender has to run here, before any field read below, because it computes
    // allowed, singleAttachment, previewTemplate, visibleAttachments and securedAttachmentsSize.
    // It returns true only when some attachments are hidden and allowed does not exceed shown. For
    // example, 5 attachments with 2 permitted leaves 3 hidden, and 2 <= 3, so the note is
    // rendered.
    if (((ThumbnailPreviewList_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).customBeforeRender()) {
      // With no visible attachments the note gives the number of inaccessible ones; otherwise it
      // phrases them as additional to the listed ones.
      if (QueryOperations.isEmpty(visibleAttachments)) {
        _context.appendIndent();
        _context.append("<div class=\"smallText\">");
        // {0} attachments that you don't have access to
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ThumbnailPreviewList.{0}_attachments_that_you_don_t_have_access_to", _context, securedAttachmentsSize);
        _context.append("</div>");
        _context.appendNewLine();
      } else {
        _context.appendIndent();
        _context.append("<div class=\"smallText\">");
        // {0} attachments more you don't have access to
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ThumbnailPreviewList.{0}_attachments_more_you_don_t_have_access_to", _context, securedAttachmentsSize);
        _context.append("</div>");
        _context.appendNewLine();
      }
    }
    // When more attachments are permitted than the cap, a header with the full permitted count and
    // a View all link are rendered. For example, 5 permitted with shown at 3 prints 5 while only 3
    // children follow. Because the note above needs allowed <= shown, the note and this header are
    // never rendered together.
    if (allowed > shown) {
      _context.appendIndent();
      _context.append("<strong");
      _context.append(">");
      // {0} Attachments
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ThumbnailPreviewList.{0}_Attachments", _context, allowed);
      _context.append("</strong>");
      _context.appendNewLine();
      // "View all" link opening the issue in a new tab
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ThumbnailPreviewList.{0}", _context, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<a");
          _context.append(" target=\"");
          _context.append(HtmlStringUtil.html(("_blank")));
          _context.append("\"");
          _context.append(" href=\"");
          _context.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl(true, (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          _context.append("\">");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ThumbnailPreviewList.View_all", _context);
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</a>");
          _context.appendNewLine();
        }
      });
      _context.appendIndent();
      _context.append("<br class=\"clr\"");
      _context.append("/>");
      _context.appendNewLine();
    }
    // Zero permitted attachments render no children, exactly one renders a single child, and more
    // render one child per visible attachment.
    if (allowed > 0) {
      if (allowed == 1) {
        // previewTemplate was assigned by customBeforeRender in this same allowed == 1 case.
        if (previewTemplate.hasPreview()) {
          __rootMap__ = TemplateComponent.newParamsMap();
          __rootMap__.put("template", previewTemplate);
          __rootMap__.put("a", singleAttachment);
          // A child named p left from a previous render is reused with the new parameter map;
          // otherwise a new one is created. Without a current component, a detached child is built
          // instead.
          TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "p";
            childTemplateComponent = _context.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __rootMap__);
            } else {
              childTemplateComponent.setTemplateParameters(__rootMap__);
            }
          } else {
            childTemplateComponent = new Preview_HtmlTemplateComponent(null, null, null, __rootMap__);
          }
          childTemplateComponent.setRefName("p");
          TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
          // The child is registered with the current component before it is built into the output.
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, _context);
        } else {
          // Without a preview, the single attachment is shown as an Attachment child with previews
          // disabled and no actions.
          __rootMap__ = TemplateComponent.newParamsMap();
          __rootMap__.put("a", singleAttachment);
          __rootMap__.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          __rootMap__.put("allowPreview", false);
          __rootMap__.put("noActions", true);
          TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "at";
            childTemplateComponent = _context.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __rootMap__);
            } else {
              childTemplateComponent.setTemplateParameters(__rootMap__);
            }
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(null, null, null, __rootMap__);
          }
          childTemplateComponent.setRefName("at");
          TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, _context);
        }
      } else {
        // Each visible attachment gets its own child. Its name is derived from at and the
        // attachment, so the lookup of a previous child is per attachment, while all the children
        // share the ref name at.
        for (Entity a : visibleAttachments) {
          _context.appendIndent();
          __rootMap__ = TemplateComponent.newParamsMap();
          __rootMap__.put("a", a);
          __rootMap__.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          __rootMap__.put("allowPreview", false);
          __rootMap__.put("noActions", true);
          TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
          TemplateComponent _tc;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("at", a);
            _tc = _context.getOldChildTemplateComponent(childTemplateName);
            if (_tc == null) {
              _tc = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __rootMap__);
            } else {
              _tc.setTemplateParameters(__rootMap__);
            }
          } else {
            _tc = new Attachment_HtmlTemplateComponent(null, null, null, __rootMap__);
          }
          _tc.setRefName("at");
          // The attachment is also set as the child's call parameter, alongside the parameter map.
          _tc.setCallParam(a);
          TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(_tc.getTemplateName(), _tc);
          }
          TemplateComponent.buildTemplateComponent(_tc, _context);
          _context.appendNewLine();
        }
      }
    }
    // Closes the wrapper div, undoing the indent increase made after it was opened.
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate, with the same branching, but emits no
   * markup. It does not call customBeforeRender, so it uses whatever allowed, singleAttachment,
   * previewTemplate and visibleAttachments hold from the latest call; while allowed is still 0, no
   * children are built.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> __rootMap__, TBuilderContext _context) {
    if (allowed > 0) {
      if (allowed == 1) {
        if (previewTemplate.hasPreview()) {
          __rootMap__ = TemplateComponent.newParamsMap();
          __rootMap__.put("template", previewTemplate);
          __rootMap__.put("a", singleAttachment);
          TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "p";
            childTemplateComponent = _context.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(__rootMap__);
            } else {
              childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __rootMap__);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Preview_HtmlTemplateComponent(__rootMap__);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, _context);
        } else {
          __rootMap__ = TemplateComponent.newParamsMap();
          __rootMap__.put("a", singleAttachment);
          __rootMap__.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          __rootMap__.put("allowPreview", false);
          __rootMap__.put("noActions", true);
          TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "at";
            childTemplateComponent = _context.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(__rootMap__);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __rootMap__);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(__rootMap__);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, _context);
        }
      } else {
        // Child names are derived per attachment exactly as in renderTemplate, so both paths look
        // up the same previous children.
        for (Entity a : visibleAttachments) {
          __rootMap__ = TemplateComponent.newParamsMap();
          __rootMap__.put("a", a);
          __rootMap__.put("issue", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          __rootMap__.put("allowPreview", false);
          __rootMap__.put("noActions", true);
          TemplateComponent currentTemplateComponent = _context.getCurrentTemplateComponent();
          TemplateComponent _tc;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("at", a);
            _tc = _context.getOldChildTemplateComponent(childTemplateName);
            if (_tc != null) {
              _tc.setTemplateParameters(__rootMap__);
            } else {
              _tc = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __rootMap__);
            }
            currentTemplateComponent.addChildTemplateComponent(_tc.getTemplateName(), _tc);
          } else {
            _tc = new Attachment_HtmlTemplateComponent(__rootMap__);
          }
          TemplateComponent.buildComponentTree(_tc, _context);
        }
      }
    }
  }

  /**
   * Computes all the state the render path reads, then returns whether the hidden-count note
   * should appear. With exactly one permitted attachment it stores that attachment and its
   * preview; with several it stores the capped, sorted slice.
   */
  public boolean customBeforeRender() {
    // The issue's attachments are collected into a list, so counting them and filtering them both
    // read the same fetched elements.
    Iterable<Entity> issueAttachments = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"))).toListSequence();
    int attachmentCount = QueryOperations.getSize(issueAttachments);
    // An issue without attachments skips the permission service and uses an empty IssueAttachment
    // query, so allowed and securedAttachmentsSize both end up 0.
    if (attachmentCount == 0) {
      allowedAttachments = QueryOperations.<Entity>empty("IssueAttachment");
      allowed = 0;
    } else {
      // The filtered result is also collected into a list before it is counted, so getSize does
      // not re-run the filter.
      allowedAttachments = Sequence.fromIterable(((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(issueAttachments)).toListSequence();
      allowed = QueryOperations.getSize(allowedAttachments);
    }
    if (allowed > 0) {
      if (allowed == 1) {
        Entity a = QueryOperations.<Entity>getFirst(allowedAttachments);
        singleAttachment = a;
        previewTemplate = FilePreviewFactory.getPreviewForFile(a);
      } else {
        visibleAttachments = getAttachmentList();
      }
    }
    // For example, 7 attachments with 4 permitted leaves 3 hidden; with shown at 3 the method
    // returns false because 4 > 3, and the header with the count replaces the note.
    securedAttachmentsSize = attachmentCount - allowed;
    return securedAttachmentsSize > 0 && allowed <= shown;
  }
  /**
   * Sorts the permitted attachments by the created property and, when more than shown are
   * permitted, skips the first allowed minus shown. For example, 5 permitted with shown at 3 skips
   * 2, leaving the last 3 in sort order; at or below the cap, all are returned.
   */
  private Iterable<Entity> getAttachmentList() {
    Iterable<Entity> ia = QueryOperations.<Entity>query(allowedAttachments, "IssueAttachment", new SortByProperty(null, "created", true));
    return allowed > shown ? QueryOperations.<Entity>skip(ia, allowed - shown) : ia;
  }

}
