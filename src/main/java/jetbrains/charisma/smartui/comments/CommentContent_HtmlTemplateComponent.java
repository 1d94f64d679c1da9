/*
 * Renders one issue comment as HTML and builds the matching child component tree. A before-render
 * handler refreshes the permission flags from the "comment" and "show" parameters. onEnter
 * defaults "show" so that the later Boolean unboxing never meets null. renderTemplate emits
 * nothing unless the comment is readable. A deleted comment gets a wrapper div with optional
 * restore and permanent-delete links, while any other comment has its rendered text appended
 * directly. When "show" is true, an attachment panel child "ap" is added, plus a related-change
 * child "ch" if the "change" list is non-empty; doBuildComponentTree repeats exactly these child
 * conditions so the tree matches the rendered output.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recomputed before each render: true only when the "show" parameter is true and the user may
   * delete or update the comment. renderTemplate reads it to decide whether the restore and delete
   * links appear under a deleted comment.
   */
  private boolean showControls;

  /**
   * Recomputed before each render from whether the security service grants UPDATE on the "comment"
   * parameter.
   */
  private boolean canUpdate;

  /**
   * Recomputed before each render from whether the security service grants DELETE on the "comment"
   * parameter.
   */
  private boolean canDelete;

  /**
   * Child form with no action controller: the parent supplies the template name and parameters.
   */
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller, with no parent component.
   */
  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form using the fixed template name "CommentContent" with no controller or parent.
   */
  public CommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentContent", templateParameters);
  }

  public CommentContent_HtmlTemplateComponent() {
    super(null, null, "CommentContent");
  }

  /**
   * Installs a before-render handler, so the three flags reflect the current user's permissions at
   * render time rather than at construction.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The cast and unboxing of "show" depend on onEnter having set a value. Because of the
        // short-circuit &&, changesAllowed and its two security checks run only when "show" is
        // true.
        CommentContent_HtmlTemplateComponent.this.showControls = (Boolean) CommentContent_HtmlTemplateComponent.this.getTemplateParameters().get("show") && CommentContent_HtmlTemplateComponent.this.changesAllowed();
        // Each flag fetches the security bean by name and checks one operation on the same comment
        // entity.
        CommentContent_HtmlTemplateComponent.this.canUpdate = ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) CommentContent_HtmlTemplateComponent.this.getTemplateParameters().get("comment"), Operation.UPDATE);
        CommentContent_HtmlTemplateComponent.this.canDelete = ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) CommentContent_HtmlTemplateComponent.this.getTemplateParameters().get("comment"), Operation.DELETE);
      }
    };
  }

  /**
   * Replaces a missing or null "show" with false. Without this, each "(Boolean) get("show")"
   * unboxing here, in renderTemplate and in doBuildComponentTree would throw NullPointerException.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }

  /**
   * Reads every parameter through builderContext.getCurrentTemplateComponent() rather than this.
   * For a comment the user cannot access, no markup and no child components are produced at all.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {

      // The "deleted" property is read with a default of false, so a comment with no stored flag
      // takes the normal branch below.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "deleted", Boolean.class, false)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"comment_deleted\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The markup builder takes the current user's profile settings, the comment's issue as
        // context and the comment's usesMarkdown flag (default null), then renders the text
        // obtained through the IssueCommentImpl persistent class.
        builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).markdown((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "usesMarkdown", Boolean.class, null)).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
        builderContext.appendNewLine();

        // Links appear only for a user holding DELETE or UPDATE on the comment, and only when
        // "show" is true; otherwise the deleted text stands alone inside the div.
        if (this.showControls) {
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.{Restore}{_conditional__or_delete_permanently}", builderContext, new Object[]{
            new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Fills the first placeholder of the localized message with a restore anchor. cn
              // carries the ref path of the restoreCommentLink action, and p0 carries the comment
              // converted to a string by TypeConvertManager, HTML-escaped.
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restoreCommentLink"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // The id comes from checkId, given the labeled input name together with the
                // comment entity.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
                  builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restoreCommentLink"),
                  (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")
                })));
                builderContext.append("\"");
                builderContext.append(" href=\"");
                // The javascript:void(0) href keeps the anchor itself from navigating.
                builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
                builderContext.append("\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.Restore", builderContext, new Object[0]);
                builderContext.append("</a>");
              }
            },
            new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Fills the second, conditional placeholder. When DELETE_NOT_OWN is denied, nothing
              // is appended, so the whole "or delete permanently" phrase is missing rather than
              // showing as an inert link.
              public void invoke(TBuilderContext builderContext) {
                boolean canDeletePermanently = ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), Operation.DELETE_NOT_OWN);
                if (canDeletePermanently) {
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent._or_{delete_permanently}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                      // Builds the same kind of anchor as the restore link, but its cn points at
                      // the permanentCommentDelete action; its p0 and id are derived from the
                      // comment in the same way.
                      public void invoke(TBuilderContext builderContext) {
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permanentCommentDelete"));
                        builderContext.append("\"");
                        builderContext.append(" p0=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
                          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permanentCommentDelete"),
                          (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")
                        })));
                        builderContext.append("\"");
                        builderContext.append(" href=\"");
                        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
                        builderContext.append("\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.delete_permanently", builderContext, new Object[0]);
                        builderContext.append("</a>");
                      }
                    }});
                }
              }
            }
          });
          builderContext.appendNewLine();
        }
        // Balances the increaseIndent made when the div was opened, so the closing tag lines up
        // with the opening one.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // A comment that is not deleted is rendered with the same markup pipeline but appended
        // inline, with no wrapper, indent or controls.
        builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")).markdown((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "usesMarkdown", Boolean.class, null)).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "IssueComment")).getText((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
      }
      // Adds the attachment panel only when "show" is true. It receives the comment's issue,
      // fullList and showAttachButton set to true, and a CommentWrapper pairing the comment with
      // its issue.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
        childTemplateParameters.put("fullList", true);
        childTemplateParameters.put("showAttachButton", true);
        childTemplateParameters.put("commentWrapper", new CommentWrapper((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ap";
          // When the previous tree already holds a child named "ap", that instance is reused and
          // only its parameters are swapped; otherwise a new panel is created under this
          // component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the panel is built standalone, with no controller, parent
          // or name, and the registration below is skipped.
          childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("ap");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registers the panel under its template name before building it into the same output,
          // so later lookups by that name find this instance.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // hasChange is true only for a non-null, non-empty "change" list. For example, an empty list
      // skips the child even when "show" is true.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show") && ((CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        // The related-change child receives only the "change" list, passed through unchanged.
        childTemplateParameters.put("change", (List) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ch";
          // Applies the same reuse-or-create rule as for "ap", keyed by the name "ch".
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("ch");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Builds child components without writing output, under the same access, "show" and hasChange
   * conditions as renderTemplate. The deleted and non-deleted text branches create no children, so
   * they have no counterpart here.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show")) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
        childTemplateParameters.put("fullList", true);
        childTemplateParameters.put("showAttachButton", true);
        childTemplateParameters.put("commentWrapper", new CommentWrapper((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ap";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Reuses the previous "ap" instance with fresh parameters when one exists, and creates a
          // new one otherwise.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only when a current component exists. The standalone branch below
          // creates a panel attached to no parent.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so that the attachment panel can register its own children.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show") && ((CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("change", (List) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ch";
          // Applies the same reuse-or-create rule for "ch" as the render path does.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommentRelatedChange_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the related-change component so that its subtree is built as well.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * True when the user may delete or may update the comment. DELETE is checked first, and UPDATE
   * is consulted only if DELETE is denied.
   */
  private boolean changesAllowed() {
    return ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) this.getTemplateParameters().get("comment"), Operation.DELETE) || ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible((Entity) this.getTemplateParameters().get("comment"), Operation.UPDATE);
  }

  /**
   * Null yields false and an empty list yields false; a list with one entry yields true. A value
   * that is not a List throws ClassCastException at the cast.
   */
  private boolean hasChange() {
    return (List) this.getTemplateParameters().get("change") != null && ListSequence.fromList((List) this.getTemplateParameters().get("change")).isNotEmpty();
  }
}
