/*
 * Renders one issue as a printable HTML block: an outer container whose CSS classes and tooltip
 * reflect the issue's state, then a content area built from child template components for the
 * issue's watch control, priority, id, tags and title. The `onEnter` method defaults the boolean
 * flags and loads the current user's search request. The before-render handler reads per-request
 * display settings into fields. `renderTemplate` writes the markup and places child components;
 * `doBuildComponentTree` rebuilds the same children under the same names without writing output.
 * Two flags choose which children appear: the `compactMode` parameter and the `byVisible` setting.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.content.HierarchyUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.fullScreenIssue.ByProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for one issue in a printed issue list. It reads the template parameters
 * `issue`, `issueLevel`, `unrelated` and `compactMode`. Its fields cache values computed before
 * rendering, so that `renderTemplate` and `doBuildComponentTree` agree on which children to show.
 */
public class PrintIssuesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Priority field passed to the one-line priority child. It is null when the issue's project has
   * no priority field, or when the request data holder reports that field as not visible.
   */
  private Entity priorityField;
  /**
   * Request-scoped data holder, fetched again by the before-render handler each time it runs.
   */
  private IssueRequestDataHolder dto;
  /**
   * When true, and only outside compact mode, two `ByProperties` children are shown: one in the
   * content area, and one after the properties with `showUpdatedOnly` set. It keeps its Java
   * default of false until the before-render handler assigns it.
   */
  private boolean byVisible;
  /**
   * Time zone used to convert the issue's `updated` timestamp before it is formatted in compact
   * mode.
   */
  private DateTimeZone userTimeZone;
  /**
   * The current user's search request, loaded in `onEnter`. Its detail level decides whether the
   * description is rendered.
   */
  private UserSearchRequest searchRequest;

  /**
   * Constructors differ only in which of controller and parent they pass on; each slot they do not
   * take is passed as null. The two constructors without a name argument use the template name
   * `PrintIssuesContent`.
   */
  public PrintIssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used by `doBuildComponentTree`-style callers that have no parent component; only the
   * parameters and the fixed template name are supplied.
   */
  public PrintIssuesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssuesContent", templateParameters);
  }

  /**
   * Creates a detached component with the fixed template name and no parameters map of its own.
   */
  public PrintIssuesContent_HtmlTemplateComponent() {
    super(null, null, "PrintIssuesContent");
  }

  /**
   * Installs a handler that runs before rendering and fills `dto`, `priorityField`, `byVisible`
   * and `userTimeZone`. Both `renderTemplate` and `doBuildComponentTree` read these fields and do
   * not compute them.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        // The holder is fetched on each run, so values from an earlier request are never reused.
        dto = IssueRequestDataHolder.get();
        // The priority field is looked up per project: the `issue` parameter's `project`
        // association is handed to the data holder. This gives each issue the priority field of
        // its own project.
        Entity field = dto.getPriority(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project"));
        // Both checks must pass to keep the field: it must be non-null, and the holder must report
        // it visible. Otherwise `priorityField` is reset to null. The explicit reset matters on a
        // reused component, where a stale field from an earlier issue would otherwise remain.
        if (!(EntityOperations.equals(field, null)) && dto.isPriorityVisible(field)) {
          priorityField = field;
        } else {
          priorityField = null;
        }
        // Cached once per render, so every `byVisible` branch below sees the same value.
        byVisible = dto.isByVisible();
        // Stored for the date conversions in the compact header. If this handler has not run, that
        // conversion receives a null zone.
        userTimeZone = dto.getMyTimeZone();

      }
    };
  }

  /**
   * Prepares parameters before the template runs. The render code unboxes `unrelated` and
   * `compactMode` straight to `boolean`, so a missing value would throw NullPointerException;
   * defaulting them to false here prevents that.
   */
  protected void onEnter() {
    // Only absent or null entries are replaced. An explicit true or false from the caller is left
    // as is.
    if (getTemplateParameters().get("unrelated") == null) {
      getTemplateParameters().put("unrelated", false);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }

    // Loads the search request of the user returned by the `currentUser` provider, using the
    // `userProfileService` bean. `renderTemplate` dereferences this field only when the issue has
    // a non-empty description.
    searchRequest = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * Writes the issue block in a fixed order. In compact mode: outer div, then the updated-date
   * header and attachment icon. Then the content div holding watch, priority, id, optional
   * by-properties and tags, title and optional description. Outside compact mode, properties,
   * attach/vote/comment info and the updated-only by-properties follow. Each child goes through
   * the same cycle: reuse-or-create, set ref name, attach, build.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The opening tag is emitted in pieces: the `title` attribute first, then a `class` attribute
    // assembled from conditional tokens.
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // When `unrelated` is true, the tooltip is the localized "does not match the search criteria"
    // message; otherwise it is an empty string. Either value is HTML-escaped, because it is placed
    // inside an attribute.
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("unrelated")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrintIssuesContent.This_issue_does_not_match_the_search_criteria", new Object[]{builderContext}) : ""));
    builderContext.append("\"");
    // Builds the class list as `issueContainer`, then optional `issue-unrelated`,
    // `print_non-compact` and `resolved`, then the level style, all separated by single spaces.
    // For example, a related, compact, unresolved issue gives `issueContainer` followed by spaces
    // and the level style; empty slots just leave extra spaces, which browsers ignore in class
    // lists.
    builderContext.append(" class=\"issueContainer ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("unrelated")) {
      builderContext.append("issue-unrelated");
    }
    // Each separator is written whether or not the preceding token was, so the token positions
    // stay fixed.
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      builderContext.append("print_non-compact");
    }
    builderContext.append(" ");
    // Resolution is decided by the persistent `Issue` class instance for this entity, not by a
    // stored flag read here.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("resolved");
    }
    builderContext.append(" ");
    // The nesting level comes from the `issueLevel` parameter. It is unboxed from Integer and
    // mapped to a CSS class by `HierarchyUtil`.
    builderContext.append(HierarchyUtil.getLevelStyle(((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation is raised for the block's body and lowered again just before the closing
    // `</div>` at the end of this method.
    builderContext.increaseIndent();
    // Compact header, shown only in compact mode: the short update date plus the attachment icon.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      builderContext.appendIndent();
      builderContext.append("<div title=\"");
      // The tooltip reads "Updated by {0} at {1}". The user's full name goes in as {0} and the
      // `humanDateTime` form of the `updated` timestamp as {1}. Each argument is escaped first,
      // and the whole localized message is escaped again for the attribute. The timestamp is
      // converted to `userTimeZone` and printed in the localizer's locale.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrintIssuesContent.Updated_by_{0}_at_{1}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"), "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))})));
      builderContext.append("\" class=\"print__updated-date\">");
      // The visible text uses the same timestamp, zone and locale as the tooltip, but the shorter
      // `gmailLike` format.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-details__icons ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
        builderContext.append("print-details__icons_compact");
      }
      builderContext.append("\">");
      // Each child gets a fresh parameter map, so changes made to one child's parameters never
      // reach another.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child already recorded under this name is reused and given the
      // new parameters, and a new child is created only when none exists. This keeps child state
      // across re-renders.
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintAttachmentIcon";
        // The lookup key is the child template name. Two children sharing a name would resolve to
        // the same old instance.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is built detached, with null controller, parent
        // and name.
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set on every pass, so a reused child keeps the expected reference even if
      // it was created elsewhere.
      childTemplateComponent.setRefName("PrintAttachmentIcon");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      // The child is registered under its template name so the next render can find it with
      // `getOldChildTemplateComponent`.
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Building here writes the child's markup at the current position inside the icons div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The content area. Its children render in source order, and that order is the visual order:
    // watch, priority, id, by-properties, tags, title, description.
    builderContext.append("<div class=\"print__issue-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The watch child receives the nesting level as well as the issue.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("issueLevel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintWatch";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new PrintWatch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new PrintWatch_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("PrintWatch");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // `priorityField` comes from the before-render handler and may be null. The priority child
    // receives it unchanged in both the compact and non-compact paths.
    childTemplateParameters1.put("field", priorityField);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      // The priority child is registered under the short name `olip`. `doBuildComponentTree` uses
      // the same name, so both paths refer to one child.
      String childTemplateName = "olip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("olip");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      // The child name is derived from the issue itself, not fixed. Different issues therefore get
      // different keys, and a reused component does not pick up an id child built for another
      // issue.
      String childTemplateName = ParameterUtil.getParameterString("IssueId", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("IssueId");
    // Besides the parameter map, the issue is also set as the call parameter on the id child.
    childTemplateComponent2.setCallParam((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // Outside compact mode only: by-properties (when `byVisible`) and tags. Both are skipped
    // entirely in compact output.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      // Nested inside the non-compact branch, so `byVisible` has no effect in compact mode.
      if (byVisible) {
        Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
        childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent6 != null) {
          String childTemplateName = "ByProperties";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 == null) {
            childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
          } else {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          }
        } else {
          childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
        }
        childTemplateComponent3.setRefName("ByProperties");
        TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent7 != null) {
          currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      }
      // Tags are shown in every non-compact render, whatever the value of `byVisible`.
      Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "PrintTags";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("PrintTags");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    }
    Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
    childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      // Like the id child, the title child's name depends on the issue, and the issue is also set
      // as its call parameter.
      String childTemplateName = ParameterUtil.getParameterString("it", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("it");
    childTemplateComponent3.setCallParam((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    // The description is written only when it is non-empty and the user's detail level equals
    // `DESCRIPTION`. The emptiness test runs first, so `searchRequest` is dereferenced only for
    // issues that have a description. Example: a null or empty description skips the block without
    // touching the search request.
    if (isNotEmpty_lrsbsl_a0a0a5a4a5a0a2(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description")) && EntityOperations.equals(searchRequest.getDetailLevel(), DetailLevelImpl.DESCRIPTION.get()) && EntityOperations.equals(searchRequest.getDetailLevel(), DetailLevelImpl.DESCRIPTION.get())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"description\">");
      // The decorated description HTML is appended as returned by `IssueFieldsDecorator`, with
      // null as its second argument.
      builderContext.append(IssueFieldsDecorator.getDescription(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the content div, undoing the indentation raised when it was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Non-compact tail: properties, then the attach/vote/comment info wrapped in its own div, then
    // the updated-only by-properties when `byVisible` is true.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // `fsi` is always false here. The properties child is built in the printed-list form.
      childTemplateParameters4.put("fsi", false);
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "PrintIssueProperties";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent4.setRefName("PrintIssueProperties");
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null) {
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
      builderContext.appendIndent();
      // The wrapper div holds only the attach/vote/comment child, whose markup is written between
      // its opening and closing tags.
      builderContext.append("<div class=\"print-details__updated-and-icons\">");
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent10 != null) {
        String childTemplateName = "PrintAttachVoteCommentInfo";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 == null) {
          childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
        } else {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        }
      } else {
        childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
      }
      childTemplateComponent5.setRefName("PrintAttachVoteCommentInfo");
      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null) {
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // A second `ByProperties` instance, distinct from the one in the content area.
      if (byVisible) {
        Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
        childTemplateParameters6.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // With `showUpdatedOnly` set to true, this instance is limited to the updated information,
        // while the earlier instance gets no such flag.
        childTemplateParameters6.put("showUpdatedOnly", true);
        TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent12 != null) {
          // This child is named `u` rather than `ByProperties`, because the content-area instance
          // already uses that name. Sharing the name would make both lookups return the same old
          // child.
          String childTemplateName = "u";
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent6 == null) {
            childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
          } else {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          }
        } else {
          childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
        }
        childTemplateComponent6.setRefName("u");
        TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent13 != null) {
          currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
      }
    }
    // Matches the indentation raised after the outer opening tag, so output nested after this
    // block starts at the original level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child component tree without writing markup. The branches, child names and
   * parameters mirror `renderTemplate`, so both paths find and register the same children; a child
   * added to or removed from one method must be changed in the other too. It reads `priorityField`
   * and `byVisible`, so it depends on the before-render handler having filled them. Unlike the
   * render path, it sets no ref names or call parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same compact-mode condition as the render path. The attachment icon child exists only in
    // compact mode.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintAttachmentIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The reuse test is written the other way round from the render path, but the outcome is
        // the same: an existing child is updated, and only a missing one is created.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached case uses the one-argument constructor, which sets the child's own default
        // template name instead of passing null.
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(childTemplateParameters);
      }
      // `buildComponentTree` recurses into the child's tree-building, not its rendering.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("issueLevel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintWatch";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrintWatch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new PrintWatch_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // The same possibly-null `priorityField` as the render path, keeping the priority child's
    // parameters identical in both passes.
    childTemplateParameters1.put("field", priorityField);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "olip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      // The derived, per-issue name must match the one `renderTemplate` computes, or the two paths
      // would register separate id children.
      String childTemplateName = ParameterUtil.getParameterString("IssueId", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new IssueId_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    // Mirrors the non-compact block of the render path: by-properties only when `byVisible` is
    // true, and tags always.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      if (byVisible) {
        Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
        childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName = "ByProperties";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
          }
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(childTemplateParameters3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      }
      Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent3 != null) {
        String childTemplateName = "PrintTags";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
    Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
    childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      // The title child's name is derived from the issue in the same way as in `renderTemplate`.
      String childTemplateName = ParameterUtil.getParameterString("it", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    // The non-compact tail, mirrored: properties with `fsi` false, attach/vote/comment info, and
    // the updated-only by-properties. No wrapper div is needed here, because no markup is
    // produced.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters4.put("fsi", false);
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "PrintIssueProperties";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "PrintAttachVoteCommentInfo";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      // Uses the separate name `u` here as well, so the two `ByProperties` children stay apart in
      // the tree.
      if (byVisible) {
        Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
        childTemplateParameters6.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // Sets `showUpdatedOnly` to true, the same value the render pass gives this child.
        childTemplateParameters6.put("showUpdatedOnly", true);
        TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent6 != null) {
          String childTemplateName = "u";
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent6 != null) {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          } else {
            childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);
          }
          currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        } else {
          childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(childTemplateParameters6);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      }
    }
  }

  /**
   * Returns true only for a non-null string of length at least one. Null and "" give false. A
   * string of spaces gives true, because no trimming is done.
   */
  public static boolean isNotEmpty_lrsbsl_a0a0a5a4a5a0a2(String str) {
    return str != null && str.length() > 0;
  }
}
