/*
 * Renders a popup showing an issue's most recent comment: a heading with the author and creation
 * time, followed by the comment body rendered from its markup. The caller sets the issue with
 * append$Issue. The before-render handler then stores getLastComment() in the comment field, and
 * both renderTemplate and doBuildComponentTree read only that field. The author is shown through a
 * child component that both methods create or reuse under the name "UserInfo", so a re-render
 * updates the existing child instead of adding a second one.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LastIssueComment_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Last comment of the issue, looked up again before each render; null when the issue has no
   * comments.
   */
  private Entity comment;
  /**
   * Issue whose comments are read; it is set through append$Issue or set$Issue and must be present
   * before the before-render handler runs.
   */
  private Entity issue;

  public LastIssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with no controller or parent, registered under the fixed template name
   * "LastIssueComment".
   */
  public LastIssueComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LastIssueComment", templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent() {
    super(null, null, "LastIssueComment");
  }

  /**
   * The rendering code reads only the comment field, so this handler refreshes it from the issue
   * before each render rather than leaving the value from an earlier pass.
   */
  protected void initEventHandlers() {
    // remember the issue's last comment before rendering
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        LastIssueComment_HtmlTemplateComponent.this.comment = LastIssueComment_HtmlTemplateComponent.this.getLastComment();
      }
    };
  }

  /**
   * Returns this component so calls can be chained; it has to run before rendering because the
   * last comment is looked up from this issue.
   */
  public LastIssueComment_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return (LastIssueComment_HtmlTemplateComponent) this;
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from this component's labeled input name for "lastComment". Registering
    // it as the refresh id ties partial refreshes to this div, and when tryRenderHidden reports
    // that it handled the element, nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastComment")});
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("lastComment") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // checkId takes the same id arguments, and its result is HTML-escaped before it goes into the
    // attribute.
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastComment")})) + "\"");
    builderContext.append(" class=\"last-comment-popup\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        builderContext.appendIndent();
        builderContext.append("<h4");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          {
            builderContext.appendIndent();
          }

          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LastIssueComment.Last_comment_by_{user}{date}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                // The comment's author becomes the "user" parameter of the UserInfo child.
                childTemplateParameters.put("user", AssociationSemantics.getToOne(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "author"));
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                  {
                    String childTemplateName = "UserInfo";
                    // The child left from the previous render under "UserInfo" is reused and only
                    // its parameters are replaced; a new one is made only when none exists.
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                      childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                  }
                } else {
                  // Without an enclosing component, the child is built detached, with no
                  // controller, parent or name.
                  childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }
                childTemplateComponent.setRefName("UserInfo");
                TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
                if (currentComponent != null) {
                  // Registering the child under its template name is what lets
                  // getOldChildTemplateComponent find it on the next render.
                  currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span");
                builderContext.append(" class=\"lightText\"");
                builderContext.append(">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LastIssueComment._{date}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    // The "created" value is read as a Long timestamp, converted into the time
                    // zone of the current user's general profile, and printed with the
                    // "humanDateTime" formatter in the localizer's locale.
                    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
                  }
                }});
                builderContext.append("</span>");
              }
            }});
          }
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h4>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      // The body goes through a markup builder that uses the current user's profile settings,
      // takes the comment's own issue as context, and switches to Markdown when the comment's
      // "usesMarkdown" flag is true. The flag is cast to Boolean and unboxed, so it must be set on
      // the comment.
      builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(AssociationSemantics.getToOne(this.comment, "issue")).markdown(((Boolean) PrimitiveAssociationSemantics.get(this.comment, "usesMarkdown", Boolean.class, null)).booleanValue()).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(this.comment, "IssueComment")).getText(this.comment)));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same UserInfo child as the render path, but writes no HTML, so the component tree
   * holds the child with the author parameter. The author is read from the comment field that the
   * before-render handler sets.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("user", AssociationSemantics.getToOne(((LastIssueComment_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).comment, "author"));
      TemplateComponent componentToBuild;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        {
          String childTemplateName = "UserInfo";
          componentToBuild = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (componentToBuild != null) {
            componentToBuild.setTemplateParameters(childTemplateParameters);
          } else {
            componentToBuild = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(componentToBuild.getTemplateName(), componentToBuild);
        }
      } else {
        // With no enclosing component, the child is built from the parameters alone and is not
        // registered with any parent.
        componentToBuild = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(componentToBuild, builderContext);
    }
  }

  public Entity getLastComment() {
    // Returns null when the issue has no comments; otherwise it returns the last element of the
    // sequence that getComments yields, so "last" follows that sequence's order. For comments c1,
    // c2, c3, the result is c3.
    return !(QueryOperations.isEmpty((Iterable) ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getComments(this.issue))) ? (Entity) QueryOperations.getLast((Iterable<? extends Entity>) ((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getComments(this.issue)) : null;
  }

  /**
   * Static reader that returns null for a null instance.
   */
  public static Entity get$Issue(LastIssueComment_HtmlTemplateComponent instance) {
    return (instance != null ? (Entity) instance.issue : null);
  }

  /**
   * Assigns the issue and returns the new value; for a null instance it assigns nothing and
   * returns null.
   */
  public static Entity set$Issue(LastIssueComment_HtmlTemplateComponent instance, Entity value) {
    return (instance != null ? (Entity) (instance.issue = value) : null);
  }

}
