/*
 * Renders a compact comments indicator for an issue inside a span. Before rendering, a handler
 * reads the read and create comment permissions for the issue's project from the request-scoped
 * IssueRequestDataHolder and stores them with a comment count in fields that renderTemplate uses.
 * onEnter defaults commentsExpanded and readOnlyMode to false. In list view it writes either a
 * clickable toggle with an icon and count, or a disabled icon whose tooltip explains why; outside
 * list view it writes only the count. No entity listener is registered here.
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

public class IssueCommentsTitle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled in by the before-render handler and only read during rendering.
   */
  private boolean canRead;
  private boolean canCreate;
  private long commentsCount;
  private long newCommentsCount;

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCommentsTitle", templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent() {
    super(null, null, "IssueCommentsTitle");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity i = (Entity) IssueCommentsTitle_HtmlTemplateComponent.this.getTemplateParameters().get("issue");

        Entity project = AssociationSemantics.getToOne(i, "project");
        ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        // Permissions come from the per-request data holder, checked against the issue's project,
        // rather than from the user entity.
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        IssueCommentsTitle_HtmlTemplateComponent.this.canRead = dto.hasReadCommentPermission(project);
        IssueCommentsTitle_HtmlTemplateComponent.this.canCreate = dto.hasCreateCommentPermission(project);
        // The count is 0 unless the user may read or create comments. listView is unboxed and
        // negated here, so in list view false is passed as the second argument and true otherwise;
        // listView has no default and must be supplied.
        IssueCommentsTitle_HtmlTemplateComponent.this.commentsCount = (IssueCommentsTitle_HtmlTemplateComponent.this.canRead || IssueCommentsTitle_HtmlTemplateComponent.this.canCreate ? ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getCommentsCount(IssueCommentsTitle_HtmlTemplateComponent.this.canRead, !((Boolean) IssueCommentsTitle_HtmlTemplateComponent.this.getTemplateParameters().get("listView")), (Entity) IssueCommentsTitle_HtmlTemplateComponent.this.getTemplateParameters().get("issue")) : 0);
        IssueCommentsTitle_HtmlTemplateComponent.this.newCommentsCount = 0;
      }
    };
  }

  @Override
  protected void onEnter() {
    // Both defaults are needed because renderTemplate casts and unboxes these parameters, which
    // would fail on a missing value.
    if (this.getTemplateParameters().get("commentsExpanded") == null) {
      this.getTemplateParameters().put("commentsExpanded", false);
    }
    if (this.getTemplateParameters().get("readOnlyMode") == null) {
      this.getTemplateParameters().put("readOnlyMode", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    {
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsTitleRoot"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView"))) {
        // The toggle appears when the user can create comments, or can read them and at least one
        // exists. Example: canRead true, canCreate false, count 0 takes the disabled branch.
        if ((this.canRead && this.commentsCount > 0) || this.canCreate) {
          builderContext.appendIndent();
          {
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // In read-only mode the title is empty; otherwise it says Show_comments when comments
            // exist and Add_comment when the count is 0.
            builderContext.append(HtmlStringUtil.html((!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode")) ? (this.commentsCount > 0 ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueCommentsTitle.Show_comments", new Object[]{builderContext}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueCommentsTitle.Add_comment", new Object[]{builderContext})) : "")));
            builderContext.append("\"");
            // Read-only mode only adds comments_disabled to the classes; the element keeps its cn
            // and id attributes.
            builderContext.append(" class=\"toggleCommentsAnchor ");
            if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode"))) {
              builderContext.append("comments_disabled");
            }
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            {
              builderContext.append("<span");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsIco"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsIco"))));
              builderContext.append("\"");
              builderContext.append(" class=\"comments-toggler-ico font-icon icon-comment ");
              // The icon is marked active when commentsExpanded is true, which onEnter guarantees
              // is never null.
              if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"))) {
                builderContext.append("active");
              }
              builderContext.append("\"");
              builderContext.append("></span>");
            }
            builderContext.appendNewLine();
            // The count span is written only for a positive count; it shows +N for new comments,
            // else the total, so 4 comments with no new ones show 4.
            if (this.commentsCount > 0) {
              builderContext.appendIndent();
              builderContext.append("<span>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              if (this.newCommentsCount > 0) {
                builderContext.appendIndent();
                builderContext.append("+");
                builderContext.append(HtmlStringUtil.html(this.newCommentsCount));
                builderContext.appendNewLine();
              } else {
                builderContext.append(HtmlStringUtil.html(this.commentsCount));
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
          }
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          {
            builderContext.append("<div class=\"toggleCommentsAnchor comments_disabled\" title=\"");
            // Reached only when canCreate is false and either canRead is false or there are no
            // comments, so canRead true here means the count is 0 and the tooltip says no visible
            // comments.
            builderContext.append(HtmlStringUtil.html(this.canRead ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueCommentsTitle.No_visible_comments", new Object[]{builderContext}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueCommentsTitle.No_access_to_comments", new Object[]{builderContext})));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            {
              builderContext.append("<span class=\"comments-toggler-ico font-icon icon-comment\"></span>");
            }
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
          }
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
        }
      } else {
        // Outside list view the count is always shown, including 0 when the user lacks both
        // permissions.
        builderContext.appendIndent();
        {
          builderContext.append("<span>");
          builderContext.append(HtmlStringUtil.html(this.commentsCount));
          builderContext.append("</span>");
        }
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
