/*
 * Renders an issue's comments header as HTML: in attribute mode, a toggle showing the count or an
 * "add" label, or a disabled box; otherwise just the count in a span. The before-render handler
 * reads the project's comment permissions from the request-scoped IssueRequestDataHolder and
 * computes commentsCount, and renderTemplate and getClasses read those fields, so the handler must
 * run before rendering. onEnter gives "commentsExpanded" a default so getClasses can unbox it. The
 * "issue" and "isAttribute" template parameters must be supplied.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentsTitle2_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recomputed by the before-render handler on every render.
   */
  private boolean canRead;
  private boolean canCreate;
  /**
   * Zero when the user can neither read nor create comments, without querying the issue.
   */
  private long commentsCount;
  /**
   * Reset to 0 by the before-render handler on every render.
   */
  private long newCommentsCount;

  /**
   * Overloads pass null for the action controller or parent they lack; those without a name use
   * "CommentsTitle2".
   */
  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle2", templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle2");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity project = AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("issue"), "project");

        ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        canRead = dto.hasReadCommentPermission(project);
        canCreate = dto.hasCreateCommentPermission(project);
        // If either permission holds the issue is asked, passing canRead through; for example
        // canRead false and canCreate true still queries with canRead false.
        commentsCount = (!(canRead) && !(canCreate) ? 0 : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getCommentsCount(canRead, true, (Entity) getTemplateParameters().get("issue")));
        newCommentsCount = 0;
      }
    };
  }

  protected void onEnter() {
    // Only fills a missing value, so an expansion state set earlier survives re-renders.
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root element's id is registered as the refresh target, so a refresh replaces exactly
    // this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot")});
    setRefreshElementId(id);

    // tryRenderHidden may render something in place of the root div; if it does, nothing else is
    // emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsTitleRoot"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot")})));
    builderContext.append("\"");
    builderContext.append(" class=\"block\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Unboxed directly, so "isAttribute" must be present as a Boolean.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")) {
      // Parsed as (canRead && commentsCount > 0) || canCreate: a creator always gets the toggle,
      // while a reader without create permission gets it only when there is at least one comment.
      if (canRead && commentsCount > 0 || canCreate) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv")})));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip offers to show comments when the count is positive and to add one when it is
        // zero.
        builderContext.append(HtmlStringUtil.html(commentsCount > 0 ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentsTitle2.Show_comments", new Object[]{builderContext}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentsTitle2.Add_comment", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // A positive count shows a number, or the new-count message when newCommentsCount is
        // positive; a zero count shows the localized "add" text.
        if (commentsCount > 0) {
          builderContext.appendIndent();
          builderContext.append("<span>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (newCommentsCount > 0) {
            builderContext.appendIndent();
            builderContext.append("<strong>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle2._{new_comments_count}", builderContext, new Object[]{newCommentsCount});
            builderContext.append("</strong>");
            builderContext.appendNewLine();
          } else {
            builderContext.append(HtmlStringUtil.html(Long.valueOf(commentsCount)));
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle2.add", builderContext, new Object[0]);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // Disabled box: its tooltip says no visible comments when the user can read, else no
        // access; for example canRead true, count 0 and canCreate false lands here with the first
        // message.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(canRead ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentsTitle2.No_visible_comments", new Object[]{builderContext}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentsTitle2.No_access_to_comments", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span>&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Outside attribute mode the count is printed even when it is 0, with no permission-based
      // branching.
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.append(HtmlStringUtil.html(Long.valueOf(commentsCount)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Each class is prefixed with a space; for example disabled false with commentsExpanded true
   * yields " active toggleCommentsAnchor", and disabled true yields " comments_disabled".
   */
  public String getClasses(boolean disabled) {
    if ((Boolean) getTemplateParameters().get("isAttribute")) {
      StringBuilder classes = new StringBuilder();
      if (disabled) {
        classes.append(' ');
        classes.append("comments_disabled");
      } else {
        // Unboxing relies on onEnter having set a default for "commentsExpanded".
        if ((Boolean) getTemplateParameters().get("commentsExpanded")) {
          classes.append(' ');
          classes.append("active");
        }
        classes.append(' ');
        classes.append("toggleCommentsAnchor");
      }
      return classes.toString();
    }
    // Outside attribute mode no classes are added.
    return "";
  }
}
