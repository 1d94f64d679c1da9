/*
 * Renders the comments header of an issue as a div whose content depends on the current user's
 * comment permissions and the issue's comment count. Before rendering, a handler resolves the
 * issue's project and the current user, checks read and create permissions, and stores them with a
 * comment count in fields that renderTemplate, getClasses and getTabTitle read. onEnter defaults
 * allowRegularUiUpdate and registers a CommentsIssueListener on the issue entity; onDestroy
 * unregisters that same listener. With isAttribute true it writes a toggle or disabled div;
 * otherwise it writes a tab title.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentsTitle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * These four values are filled in by the before-render handler and only read during rendering,
   * so they reflect the permissions and count computed just before the markup is written.
   */
  private boolean canRead;
  private boolean canCreate;
  private long commentsCount;
  private long newCommentsCount;

  /**
   * Kept so that onDestroy removes exactly the listener instance that onEnter registered.
   */
  private IEntityListener listener;

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use CommentsTitle; the others differ only in which of
   * action controller and parent they pass on, with null standing for the one not given.
   */
  public CommentsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle", templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering and recomputes permissions and the count, so renderTemplate never uses
    // values from an earlier issue or user.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The issue template parameter is required: it is cast to Entity and its project is used
        // for every permission check below.
        Entity i = (Entity) CommentsTitle_HtmlTemplateComponent.this.getTemplateParameters().get("issue");

        Entity project = AssociationSemantics.getToOne(i, "project");
        // The current user entity is wrapped as a UserImpl so permissions can be checked against
        // the issue's project, with the user entity passed again as the subject.
        Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User");
        CommentsTitle_HtmlTemplateComponent.this.canRead = user.hasPermission(Permission.READ_COMMENT, project, currentUser);
        CommentsTitle_HtmlTemplateComponent.this.canCreate = user.hasPermission(Permission.CREATE_COMMENT, project, currentUser);
        // The count is fetched only if the user may read or create comments; otherwise it stays 0.
        // For example, a user with create but not read permission still gets a count, computed
        // with canRead false as the first argument.
        CommentsTitle_HtmlTemplateComponent.this.commentsCount = (CommentsTitle_HtmlTemplateComponent.this.canRead || CommentsTitle_HtmlTemplateComponent.this.canCreate ? ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getCommentsCount(CommentsTitle_HtmlTemplateComponent.this.canRead, true, (Entity) CommentsTitle_HtmlTemplateComponent.this.getTemplateParameters().get("issue")) : 0);
        CommentsTitle_HtmlTemplateComponent.this.newCommentsCount = 0;
      }
    };
  }

  @Override
  protected void onEnter() {
    // Defaulting to false matters because getTabTitle casts this parameter to Boolean and unboxes
    // it, which would throw on a missing value.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Track changes of the issue so the title can be refreshed
    listener = new CommentsIssueListener(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), this);
    // The listener gets the current user and this component, and is attached to the issue entity
    // taken from the template parameters.
    EventsMultiplexerLegacy.getInstance().addListener((Entity) this.getTemplateParameters().get("issue"), listener);
  }

  @Override
  protected void onDestroy() {
    // Removal sits in try so that super.onDestroy still runs if unregistering the listener throws.
    try {
      EventsMultiplexerLegacy.removeListenerSafe((Entity) this.getTemplateParameters().get("issue"), listener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit id parameter wins; otherwise the labeled input name of commentsTitleRoot is
    // used, and that id becomes the element this component refreshes. If tryRenderHidden handles
    // the output, nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    {
      builderContext.append("<div");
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
      // isAttribute is unboxed without a default, so every caller must supply it; onEnter only
      // defaults allowRegularUiUpdate.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
        // Users who can neither read nor create comments get the disabled No_comments div instead
        // of the toggle.
        if (this.canRead || this.canCreate) {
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
            builderContext.append(" class=\"");
            // With disabled false the classes are attribute dark, then active if commentsExpanded
            // is true, then toggleCommentsAnchor.
            builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(false));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Three messages are possible: with 5 comments and 2 new ones the plural message gets
            // total 7, count 5 and a bold new-count fragment; with 5 and 0 it gets just 5; with no
            // comments it offers Add_comment.
            if (this.commentsCount > 0L) {
              if (this.newCommentsCount > 0L) {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle.{total_count_for_plural}{count}{plus_new_count}_Comments", builderContext, new Object[]{this.commentsCount + this.newCommentsCount, this.commentsCount, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  // This callback is the third message argument and renders the new-comment count
                  // wrapped in a strong element inside the localized text.
                  public void invoke(TBuilderContext it) {
                    it.append("<strong>");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle._{new_comments_count}", it, new Object[]{CommentsTitle_HtmlTemplateComponent.this.newCommentsCount});
                    it.append("</strong>");
                  }
                }});
              } else {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle.{0}_Comments", builderContext, new Object[]{this.commentsCount});
              }
            } else {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle.Add_comment", builderContext, new Object[]{});
            }
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
          }
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          // This disabled div has no cn or id attribute, and getClasses(true) yields attribute
          // dark disabled.
          builderContext.appendIndent();
          {
            builderContext.append("<div");
            builderContext.append(" class=\"");
            builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(true));
            builderContext.append("\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle.No_comments", builderContext, new Object[]{});
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }
      } else {
        // The tab title is appended as is, so getTabTitle must return ready markup or text.
        builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTabTitle());
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns an empty string unless isAttribute is true. Example: disabled false with
   * commentsExpanded true gives attribute dark active toggleCommentsAnchor.
   */
  public String getClasses(boolean disabled) {
    if (((Boolean) this.getTemplateParameters().get("isAttribute"))) {
      StringBuilder classes = new StringBuilder();
      classes.append("attribute ");
      classes.append("dark");
      if (disabled) {
        classes.append(" disabled");
      } else {
        // commentsExpanded is unboxed here only on the enabled path and has no default in this
        // class, so callers using the toggle must set it.
        if (((Boolean) this.getTemplateParameters().get("commentsExpanded"))) {
          classes.append(" active");
        }
        classes.append(" toggleCommentsAnchor");
      }
      return classes.toString();

    } else {
      return "";
    }
  }

  /**
   * allowRegularUiUpdate selects between a markup title with a counter span and a plain localized
   * string that takes the count as its argument.
   */
  private String getTabTitle() {
    if (((Boolean) this.getTemplateParameters().get("allowRegularUiUpdate"))) {
      // The title is built into a string so the localized message can embed a nested callback; for
      // a count of 3, the counter span contains 3, HTML-escaped.
      String html = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsTitle.Comments_{count}2", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"ring-tabs__btn__counter\">");
              builderContext.append(HtmlStringUtil.html(CommentsTitle_HtmlTemplateComponent.this.commentsCount));
              builderContext.append("</span>");

            }
          }
          });
        }
      }, false);
      return html;
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentsTitle.Comments_{count}", new Object[]{this.commentsCount});

    }
  }
}
