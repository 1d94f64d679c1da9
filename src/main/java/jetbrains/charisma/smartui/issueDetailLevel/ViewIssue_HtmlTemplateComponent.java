/*
 * Renders one issue as an HTML table row for a list view. The boolean template parameters
 * summaryMode, descriptionExpanded and commentsExpanded switch it between a one-line summary, a
 * collapsed row and an expanded row. Before rendering, a handler copies per-request data into
 * fields: guest and command access, star state, readable sorted tags and an optional priority
 * field. Both renderTemplate and doBuildComponentTree read those fields and create or reuse the
 * same named children under the same conditions; the first writes markup and the second only
 * builds the tree. Callbacks given to children look up sibling children by name when invoked, so
 * the attachment panel and the comments list can refresh each other.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.plugins.NamedEntity;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A child is fetched by template name from the previous pass and is constructed only when none is
 * found, so the same child instances follow the row across re-renders. The fields below are
 * assigned only inside the beforeRender handler, so each render and tree-building pass sees the
 * values from the latest handler run.
 */
public class ViewIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Priority field of the issue's project. The handler sets it only in summary mode, and only when
   * the data holder returns a field and reports it visible. A non-null value is the only condition
   * for building the olip child and for priorityChanged to refresh it.
   */
  private Entity priorityField;
  private DateTimeZone userTimeZone;
  /**
   * Detail level of the current search request. It is compared with DetailLevelImpl.DESCRIPTION to
   * derive the compactMode parameter passed to IssueCreateUpdateInfo.
   */
  private Entity detailLevel;
  private UserSearchRequest searchRequest;
  /**
   * True when the data holder grants access to commands. It decides whether the IssueCheckbox
   * child is built and, together with notGuest, whether the controls cell is written at all.
   */
  private boolean commandsAvailable;
  /**
   * Negation of the data holder's guest flag. It decides whether the Watches child exists and
   * whether the details cell gets the issue-details_nostar class.
   */
  private boolean notGuest;
  /**
   * Per-request data holder captured by the handler. Rendering asks it for description mode and
   * reporter visibility without fetching it again.
   */
  private IssueRequestDataHolder dto;
  /**
   * Tags shown for the issue: readable by the current user, with a non-null name, never the star
   * tag, and sorted when tags are visible. The same list goes to both IssueTagsInTitle variants,
   * the collapsed one and the expanded one.
   */
  private List<NamedEntity<Entity>> issueTags;
  /**
   * Whether the issue carries the current user's star tag. It is forwarded to the Watches child as
   * initiallyHasStar so the star control starts in the matching state.
   */
  private boolean isStarred;

  /**
   * The constructors differ only in which links they pass to the base class: a parent component,
   * an action controller, or both, with null for any link not given. This one is used when a
   * parent builds this row as its child under a chosen template name.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the parent-based variant, but without an initial parameter map.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-based variant with no parent component, for a row driven directly by a template
   * action controller.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Variant that links the row to both an action controller and a parent component.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level variant with neither controller nor parent, using the fixed template name ViewIssue
   * and the given parameters.
   */
  public ViewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewIssue", templateParameters);
  }

  /**
   * Root-level variant with template name ViewIssue and no initial parameter map.
   */
  public ViewIssue_HtmlTemplateComponent() {
    super(null, null, "ViewIssue");
  }

  /**
   * Installs the beforeRender handler, which gathers everything the render and tree passes later
   * read from fields. The fields have no defaults of their own: commandsAvailable and notGuest
   * start false and issueTags starts null. Until the handler has run, the row would therefore see
   * no controls and no tag list.
   */
  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The holder is fetched once through its static accessor and stored in the dto field. The
        // tag-visibility check further down fetches it again through the same accessor.
        final IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        ViewIssue_HtmlTemplateComponent.this.dto = dto;
        ViewIssue_HtmlTemplateComponent.this.userTimeZone = dto.getMyTimeZone();
        ViewIssue_HtmlTemplateComponent.this.detailLevel = dto.getSearchRequest().getDetailLevel();
        // The cast unboxes summaryMode, so the parameter must be non-null; onEnter supplies false
        // when the caller leaves it out. The priority field is resolved from the issue's project
        // association, not from the issue itself, so all issues of one project share the same
        // field.
        if ((Boolean) getTemplateParameters().get("summaryMode")) {
          Entity field = dto.getPriority(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "project"));
          // Both a present field and a positive visibility check are required. A project whose
          // priority field is hidden from this user gets no priority badge even in summary mode.
          if (!EntityOperations.equals(field, null) && dto.isPriorityVisible(field)) {
            ViewIssue_HtmlTemplateComponent.this.priorityField = field;
          }
        } else {
          // Outside summary mode the field is cleared, so full rows never build the one-line
          // priority child and priorityChanged does nothing for them.
          ViewIssue_HtmlTemplateComponent.this.priorityField = null;
        }
        // Access flags are copied here so the render and tree passes test plain fields instead of
        // calling the holder repeatedly.
        ViewIssue_HtmlTemplateComponent.this.commandsAvailable = dto.getHasAccessToCommands();
        ViewIssue_HtmlTemplateComponent.this.notGuest = !dto.getIsGuest();


        // The star entity is only compared against each tag to detect starring. It is never added
        // to the tag list, even when tags are visible.
        Entity star = dto.getStar();
        List<NamedEntity<Entity>> tags = new ArrayList<NamedEntity<Entity>>();

        // The current user; each tag's READ check below is made for this entity.
        Entity me = dto.getMe(); 
        
        boolean starred = false;
        // When tags are hidden, the loop still runs so the star can be detected, but it adds
        // nothing, leaving the list empty.
        final boolean showTags = IssueRequestDataHolder.get().areTagsVisible();

        // the star tag only marks the issue as starred and is not listed among the tags
        for (Entity tag : Sequence.fromIterable(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("issue")), "tags"))) {
          if (EntityOperations.equals(tag, star)) {
            starred = true;
          } else {
            // Each tag is read as a WatchFolder persistent instance and must pass a READ access
            // check for the current user. Tags the user may not read are dropped silently, even
            // though they are attached to the issue, so two users can see different tag lists on
            // the same row.
            if (showTags && ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isAccessible(Operation.READ, me, tag)) {
              // The name property falls back to IssueFolderImpl.getNullName() when absent. A tag
              // is kept only if the resulting name is non-null, so a tag whose name still resolves
              // to null is left out.
              String name = (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
              if (name != null) {
                tags.add(new NamedEntity<Entity>(tag, name));
              }
            }
          }
        }
        // Worked example: the issue has the star tag plus tags ui and bug, both readable, with
        // tags shown. starred becomes true, and tags holds ui and bug, which are then sorted in
        // NamedEntity order.
        isStarred = starred;
        // Sorting uses NamedEntity's natural ordering. It is skipped when tags are hidden because
        // the list is empty in that case.
        if (showTags) {
          Collections.sort(tags);
        }

        // The list is stored only after sorting, so both the render and tree passes see the final
        // order.
        issueTags = tags;
      }
    };
  }

  /**
   * Fills in false for each of the five boolean parameters the caller omitted. The render and tree
   * passes, and the priority lookup, cast these values to Boolean and unbox them, so a missing key
   * would throw NullPointerException there. Values the caller supplied, including an explicit
   * false, are kept unchanged.
   */
  @Override
  protected void onEnter() {

    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }

    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }

    // draggable is read only to decide whether the empty drag-handle div is written.
    if (getTemplateParameters().get("draggable") == null) {
      getTemplateParameters().put("draggable", false);
    }

    // summaryMode also drives the priority lookup in the beforeRender handler, which unboxes it
    // the same way.
    if (getTemplateParameters().get("summaryMode") == null) {
      getTemplateParameters().put("summaryMode", false);
    }

    // allowRegularUiUpdate is read only to pass it on to the comments child.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the row markup and builds the matching child at each child position, so each child's
   * output lands in place. The layout is one table row with an optional controls cell and a
   * details cell; the properties and comments children follow after the table. The conditions that
   * choose children here must stay equal to those in doBuildComponentTree, or the two passes would
   * register different children.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"issue-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The controls cell is omitted only for a guest without command access. For example, a guest
    // with command access still gets the cell with a checkbox but no watches control, and a
    // signed-in user without commands gets the cell with only the watches control.
    if (commandsAvailable || notGuest) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"issue-controls-wrp\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"issue-controls\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The empty drag-handle div is written only when draggable is true; onEnter defaults it to
      // false.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable")) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"drag-control\"></div>");
        builderContext.appendNewLine();
      }

      if (commandsAvailable) {
        {
          // Every child follows the same pattern. Build a fresh parameter map, look up the child
          // of this name left from the previous pass, and either hand it the new map or construct
          // a new one with this component as parent. Then give it its ref name, register it under
          // its template name so callbacks can find it, and build it into the output at this
          // point.
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            String childTemplateName = "IssueCheckbox";
            // Reuse keyed by name keeps the same child instance across passes, so anything it
            // stores survives re-rendering of this row.
            TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              // A reused child receives the new map in place of its old one, so values computed in
              // this pass reach it.
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            cp.setRefName("IssueCheckbox");

            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent != null) {
              // Registration is keyed by the child's template name, the same key the callbacks
              // later pass to getChildrenTemplateComponents to find siblings.
              _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            }
            // The child is built into the same builder context, so its output appears at this
            // point of the row markup.
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          } else {
            // Without a current component, the child is built detached, with no parent or
            // controller, and is not registered. Name lookups from the callbacks cannot reach it.
            TemplateComponent childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            childTemplateComponent.setRefName("IssueCheckbox");
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          }
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // The issue-controls div is closed before the watches child, so the star control sits
      // outside that div but inside the same cell.
      builderContext.append("</div>");
      builderContext.appendNewLine();

      if (notGuest) {
        {
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          // listView is always true from this row, and initiallyHasStar carries the star state
          // detected in the handler.
          childTemplateParameters.put("listView", true);
          childTemplateParameters.put("initiallyHasStar", isStarred);
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            // The template name w is the key voteChanged uses to find this child.
            String childTemplateName = "w";
            TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Watches_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            cp.setRefName("w");

            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent != null) {
              _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            }
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          } else {
            TemplateComponent childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            childTemplateComponent.setRefName("w");
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          }
        }
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<td class=\"issue-details ");
    // Guests get the issue-details_nostar class because no watches control is written for them.
    // The class attribute keeps its trailing space either way.
    if (!notGuest) {
      builderContext.append("issue-details_nostar");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"issue-last-update ");
      // In summary mode the last-update block gets the one-line modifier class.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) {
        builderContext.append("issue-last-update_oneline");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The attachment icon and the permitted-group icon appear only in a collapsed summary row.
        // Once the row is expanded, the attachment panel in the details area replaces them.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode") && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssueAttachment";
              TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              cp.setRefName("IssueAttachment");

              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
              }
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            } else {
              TemplateComponent childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              childTemplateComponent.setRefName("IssueAttachment");
              TemplateComponent cp = childTemplateComponent;
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            }
          }
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssuePermittedGroupIcon";
              TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              cp.setRefName("IssuePermittedGroupIcon");

              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
              }
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            } else {
              TemplateComponent childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              childTemplateComponent.setRefName("IssuePermittedGroupIcon");
              TemplateComponent cp = childTemplateComponent;
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            }
          }
        }
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // cn carries the ref path of the collapse action, and the id comes from checkId on the
          // labeled input name, HTML-escaped. This anchor toggles between the collapsed and
          // expanded description.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The tooltip follows the current state: an expanded row shows the ViewIssue.Collapse
          // message and a collapsed row shows ViewIssue.Expand. The localizer bean is fetched from
          // ServiceLocator for each call, and the text is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Collapse", builderContext) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Expand", builderContext)));
          builderContext.append("\"");
          builderContext.append(" class=\"issue-toggler toggleDescrAnchor\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<span class=\"issue-toggler-ico\"></span>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        {
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          // descriptionExpanded is passed unchanged so the child can pick its own layout for the
          // expanded state.
          childTemplateParameters.put("descriptionExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
          // reporterIsVisible is true only when the row is not a collapsed summary and the data
          // holder allows the by-line. Example: summaryMode true with descriptionExpanded false
          // gives false whatever isByVisible says; summaryMode false with isByVisible true gives
          // true.
          childTemplateParameters.put("reporterIsVisible", (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) && dto.isByVisible());
          // compactMode is true unless the search detail level is DESCRIPTION or the description
          // is expanded. Example: detail level DESCRIPTION on a collapsed row gives false; any
          // other level on a collapsed row gives true; any expanded row gives false.
          childTemplateParameters.put("compactMode", !EntityOperations.equals(detailLevel, DetailLevelImpl.DESCRIPTION.get()) && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            String childTemplateName = "IssueCreateUpdateInfo";
            TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            cp.setRefName("IssueCreateUpdateInfo");

            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent != null) {
              _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            }
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          } else {
            TemplateComponent childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            childTemplateComponent.setRefName("IssueCreateUpdateInfo");
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          }
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"issue-info ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) {
      builderContext.append("issue-info_oneline");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The field is read through the current template component, which is this row, so the
      // priority badge shows only when the handler stored a visible priority field in summary
      // mode.
      if (!EntityOperations.equals(((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField, null)) {
        {
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("field", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField);
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            // olip is the key priorityChanged uses to find this child.
            String childTemplateName = "olip";
            TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            cp.setRefName("olip");

            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent != null) {
              _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            }
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          } else {
            TemplateComponent childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            childTemplateComponent.setRefName("olip");
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          }
        }
      }
      {
        Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
        // The issue id child is built on every pass, whatever the mode.
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        if (builderContext.getCurrentTemplateComponent() != null) {
          TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "IssueId";
          TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueId_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          TemplateComponent cp = childTemplateComponent;
          cp.setRefName("IssueId");

          TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (_parentTemplateComponent != null) {
            _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
          }
          TemplateComponent.buildTemplateComponent(cp, builderContext);
        } else {
          TemplateComponent childTemplateComponent = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          childTemplateComponent.setRefName("IssueId");
          TemplateComponent cp = childTemplateComponent;
          TemplateComponent.buildTemplateComponent(cp, builderContext);
        }
      }
      {
        // The collapsed branch shows tags in the title with no extra css class and with the shader
        // only in summary mode. The expanded branch uses the same child name with
        // tag-list_expanded and no shader. Only one branch runs per pass, so toggling reuses the
        // single IssueTagsInTitle child with new parameters.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            // This child takes the issue under the key i rather than issue, along with the tag
            // list prepared by the handler.
            childTemplateParameters.put("i", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("issueTags", issueTags);
            childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            // A null css leaves the child without the expanded modifier class.
            childTemplateParameters.put("css", null);
            childTemplateParameters.put("showShader", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")));
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssueTagsInTitle";
              TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              cp.setRefName("IssueTagsInTitle");

              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
              }
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            } else {
              TemplateComponent childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              childTemplateComponent.setRefName("IssueTagsInTitle");
              TemplateComponent cp = childTemplateComponent;
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            }
          }
        }
      }
      {
        // The summary child is built in every mode and receives filterData, which may be null if
        // the caller did not pass it.
        Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        if (builderContext.getCurrentTemplateComponent() != null) {
          TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "IssueSummary";
          TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueSummary_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          TemplateComponent cp = childTemplateComponent;
          cp.setRefName("IssueSummary");

          TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (_parentTemplateComponent != null) {
            _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
          }
          TemplateComponent.buildTemplateComponent(cp, builderContext);
        } else {
          TemplateComponent childTemplateComponent = new IssueSummary_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          childTemplateComponent.setRefName("IssueSummary");
          TemplateComponent cp = childTemplateComponent;
          TemplateComponent.buildTemplateComponent(cp, builderContext);
        }
      }
      // A collapsed row may show a description preview. An expanded row shows tags, links, the
      // rendered description and the attachment panel instead.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
        {
          // The preview needs the data holder in description mode and a non-empty description
          // blob. A missing or empty description writes nothing, while a description of only
          // spaces counts as non-empty and writes the div.
          if (dto.isDescriptionMode() && isNonEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))) {
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" class=\"description\"");
              builderContext.append(" tcd=\"true\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                // getIssueDescription output is appended as is, without the HtmlStringUtil.html
                // escaping applied to the title attribute, so it is inserted as markup.
                builderContext.append(((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueDescription());
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
        }
      } else {
        {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("i", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("issueTags", issueTags);
            childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            // The expanded variant adds tag-list_expanded and turns the shader off whatever
            // summaryMode is.
            childTemplateParameters.put("css", "tag-list_expanded");
            childTemplateParameters.put("showShader", false);
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssueTagsInTitle";
              TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              cp.setRefName("IssueTagsInTitle");

              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
              }
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            } else {
              TemplateComponent childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              childTemplateComponent.setRefName("IssueTagsInTitle");
              TemplateComponent cp = childTemplateComponent;
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            }
          }
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              // The link panel exists only in the expanded view, so it is neither built nor
              // registered for collapsed rows.
              String childTemplateName = "LinkPanel";
              TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new LinkPanel_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              cp.setRefName("LinkPanel");

              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
              }
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            } else {
              TemplateComponent childTemplateComponent = new LinkPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              childTemplateComponent.setRefName("LinkPanel");
              TemplateComponent cp = childTemplateComponent;
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            }
          }
          // The expanded description goes through the markup renderer instead of
          // IssueFieldsDecorator, so it is shown whenever non-empty, regardless of description
          // mode.
          if (isNonEmptyDescriptionRendered(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))) {
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" class=\"description\"");
              builderContext.append(" tcd=\"true\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                // The renderer expands stack traces unless the user's exception-collapsed
                // preference is set. It uses the issue as context, follows the issue's
                // usesMarkdown flag and renders the description blob; the result is appended
                // unescaped as markup.
                builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().expandStacktraces(!IssueRequestDataHolder.get().getMyExceptionCollapsed()).contextIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).markdown(((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "usesMarkdown", Boolean.class, null)).booleanValue()).render(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description")));
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            // fullList false is passed every time this panel is built from a row.
            childTemplateParameters.put("fullList", false);
            // The two callbacks are created now but look up the cs child only when invoked, so
            // they can reach the comments list built later in this pass. If no child named cs is
            // found, they do nothing.
            childTemplateParameters.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshComments());
            childTemplateParameters.put("attachmentDeleted", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAfterAttchmentDeleted());
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              // atchs is the key the comments-side callbacks use to refresh this panel.
              String childTemplateName = "atchs";
              TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              cp.setRefName("atchs");

              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
              }
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            } else {
              TemplateComponent childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              childTemplateComponent.setRefName("atchs");
              TemplateComponent cp = childTemplateComponent;
              TemplateComponent.buildTemplateComponent(cp, builderContext);
            }
          }
        }
      }
    }
    // The closing tags unwind the indent levels opened for issue-info, the details cell, the row
    // and the table, in that order, so the builder's indent returns to where the row started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      // The issue properties follow the table whenever the row is not a collapsed summary. This is
      // the same condition as reporterIsVisible without the by-line check.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
        {
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          // voteChanged gives the properties child a callback that refreshes the watches control
          // w.
          childTemplateParameters.put("voteChanged", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
          childTemplateParameters.put("commentsExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            String childTemplateName = "ip";
            TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueProperties_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            cp.setRefName("ip");

            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent != null) {
              _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            }
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          } else {
            TemplateComponent childTemplateComponent = new IssueProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            childTemplateComponent.setRefName("ip");
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          }
        }
      }
    }
    {
      // The comments list is built only when commentsExpanded is true. Otherwise no child named cs
      // is registered in this pass, and the attachment-panel callbacks skip their refresh.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")) {
        {
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("scrollable", true);
          // The comments child gets the reverse callbacks: attachment changes inside comments
          // refresh the atchs panel. That panel is built only in the expanded view, so the helper
          // null checks cover collapsed rows.
          childTemplateParameters.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
          childTemplateParameters.put("listView", true);
          childTemplateParameters.put("attachmentDeleted", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachmentsAfterAttachmentInCommentDeleted());
          // attachmentActions is passed through from this row's own parameters; if the caller
          // omitted it, null is passed.
          childTemplateParameters.put("attachmentActions", ((TemplateComponent) ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("attachmentActions")));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            String childTemplateName = "cs";
            TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Comments_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            cp.setRefName("cs");

            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent != null) {
              _parentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            }
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          } else {
            TemplateComponent childTemplateComponent = new Comments_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            childTemplateComponent.setRefName("cs");
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildTemplateComponent(cp, builderContext);
          }
        }
      }
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup: same names, parameters
   * and conditions, in the same order. It calls buildComponentTree on each child instead of
   * buildTemplateComponent and does not set ref names. Any child added, removed or renamed in
   * renderTemplate must change here too, or the two passes would register different children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // Same condition as the controls cell. The drag-handle div is plain markup, not a component,
      // so it has no counterpart here.
      if (commandsAvailable || notGuest) {
        {
          {
            if (commandsAvailable) {
              {
                Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
                childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                TemplateComponent childTemplateComponent;
                if (builderContext.getCurrentTemplateComponent() != null) {
                  TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  String childTemplateName = "IssueCheckbox";
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  } else {
                    childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
                  }
                  TemplateComponent cp = childTemplateComponent;
                  // The child is registered through the captured current component directly,
                  // without the second null check renderTemplate makes before registering.
                  _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
                } else {
                  // With no current component, the child is built from its parameter map alone and
                  // is not registered.
                  childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(childTemplateParameters);
                }
                TemplateComponent cp = childTemplateComponent;
                TemplateComponent.buildComponentTree(cp, builderContext);
              }
            }
          }
          {
            if (notGuest) {
              {
                Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
                childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
                childTemplateParameters.put("listView", true);
                childTemplateParameters.put("initiallyHasStar", isStarred);
                TemplateComponent childTemplateComponent;
                if (builderContext.getCurrentTemplateComponent() != null) {
                  TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  String childTemplateName = "w";
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  } else {
                    childTemplateComponent = new Watches_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
                  }
                  TemplateComponent cp = childTemplateComponent;
                  _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
                } else {
                  childTemplateComponent = new Watches_HtmlTemplateComponent(childTemplateParameters);
                }
                TemplateComponent cp = childTemplateComponent;
                TemplateComponent.buildComponentTree(cp, builderContext);
              }
            }
          }
        }
      }
    }
    {
      // Same collapsed-summary condition as for the attachment and permitted-group icons in
      // renderTemplate.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode") && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
        {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssueAttachment";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssuePermittedGroupIcon";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
        }
      }
    }
    {
      {
        // The create and update info child is always present; its two derived flags use the same
        // expressions as in renderTemplate, so both passes give it identical parameters.
        Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("descriptionExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
        childTemplateParameters.put("reporterIsVisible", (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) && dto.isByVisible());
        childTemplateParameters.put("compactMode", !EntityOperations.equals(detailLevel, DetailLevelImpl.DESCRIPTION.get()) && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
        TemplateComponent childTemplateComponent;
        if (builderContext.getCurrentTemplateComponent() != null) {
          TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "IssueCreateUpdateInfo";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          TemplateComponent cp = childTemplateComponent;
          _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
        } else {
          childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent cp = childTemplateComponent;
        TemplateComponent.buildComponentTree(cp, builderContext);
      }
    }
    {
      // The priority child is built only when the handler stored a priority field, matching the
      // render pass.
      if (!EntityOperations.equals(((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField, null)) {
        {
          Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("field", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField);
          TemplateComponent childTemplateComponent;
          if (builderContext.getCurrentTemplateComponent() != null) {
            TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            String childTemplateName = "olip";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
          } else {
            childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent cp = childTemplateComponent;
          TemplateComponent.buildComponentTree(cp, builderContext);
        }
      }
    }
    {
      {
        Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent childTemplateComponent;
        if (builderContext.getCurrentTemplateComponent() != null) {
          TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "IssueId";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueId_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          TemplateComponent cp = childTemplateComponent;
          _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
        } else {
          childTemplateComponent = new IssueId_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent cp = childTemplateComponent;
        TemplateComponent.buildComponentTree(cp, builderContext);
      }
    }
    {
      // Collapsed-row tags, with css null and the shader tied to summaryMode.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
        {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("i", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("issueTags", issueTags);
            childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            childTemplateParameters.put("css", null);
            childTemplateParameters.put("showShader", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")));
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssueTagsInTitle";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
        }
      }
    }
    {
      {
        Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        TemplateComponent childTemplateComponent;
        if (builderContext.getCurrentTemplateComponent() != null) {
          TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "IssueSummary";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueSummary_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          TemplateComponent cp = childTemplateComponent;
          _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
        } else {
          childTemplateComponent = new IssueSummary_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent cp = childTemplateComponent;
        TemplateComponent.buildComponentTree(cp, builderContext);
      }
    }
    {
      // The expanded children are chosen here with a direct check, while renderTemplate uses the
      // else of the collapsed check. The two agree because descriptionExpanded is a non-null
      // Boolean after onEnter.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
        {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("i", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("issueTags", issueTags);
            childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            childTemplateParameters.put("css", "tag-list_expanded");
            childTemplateParameters.put("showShader", false);
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "IssueTagsInTitle";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new IssueTagsInTitle_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "LinkPanel";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new LinkPanel_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new LinkPanel_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("fullList", false);
            // The cross-refresh callbacks are created again for this pass; they resolve cs only
            // when invoked.
            childTemplateParameters.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshComments());
            childTemplateParameters.put("attachmentDeleted", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAfterAttchmentDeleted());
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "atchs";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
        }
      }
    }
    {
      // Same condition as the properties child after the table in renderTemplate.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
        {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("voteChanged", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
            childTemplateParameters.put("commentsExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "ip";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueProperties_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new IssueProperties_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
        }
      }
    }
    {
      // Comments are built only when commentsExpanded is true, with the same reverse callbacks as
      // in the render pass.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")) {
        {
          {
            Map<String, Object> childTemplateParameters = (TemplateComponent.newParamsMap());
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("scrollable", true);
            childTemplateParameters.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
            childTemplateParameters.put("listView", true);
            childTemplateParameters.put("attachmentDeleted", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachmentsAfterAttachmentInCommentDeleted());
            childTemplateParameters.put("attachmentActions", ((TemplateComponent) ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("attachmentActions")));
            childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            TemplateComponent childTemplateComponent;
            if (builderContext.getCurrentTemplateComponent() != null) {
              TemplateComponent _currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              String childTemplateName = "cs";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Comments_HtmlTemplateComponent(_currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              TemplateComponent cp = childTemplateComponent;
              _currentTemplateComponent.addChildTemplateComponent(cp.getTemplateName(), cp);
            } else {
              childTemplateComponent = new Comments_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent cp = childTemplateComponent;
            TemplateComponent.buildComponentTree(cp, builderContext);
          }
        }
      }
    }
  }

  /**
   * True for any non-null string of length one or more; null and the empty string give false.
   * Nothing is trimmed, so a single space passes.
   */
  public static boolean isNonEmptyDescription(final String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same test as isNonEmptyDescription, used for the expanded, markup-rendered description.
   */
  public static boolean isNonEmptyDescriptionRendered(final String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Decorates the raw description using the issue and the filterData parameter; filterData is null
   * when the caller did not pass it.
   */
  private String getIssueDescription() {
    return IssueFieldsDecorator.getDescription(((Entity) getTemplateParameters().get("issue")), (FilterData) getTemplateParameters().get("filterData"));
  }

  /**
   * Returns a callback that, when run, looks up the w child registered for this row and queues a
   * refresh of it through Widget.addCommandResponseSafe. The lookup happens at call time, so it
   * reaches the watches child registered by the latest pass.
   */
  public _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("w"))));
      }
    };
  }

  /**
   * Refreshes the one-line priority child only when priorityField is set, which is the same
   * condition under which olip is built in both passes.
   */
  public _FunctionTypes._void_P0_E0 priorityChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!EntityOperations.equals(ViewIssue_HtmlTemplateComponent.this.priorityField, null)) {
          Widget.addCommandResponseSafe(((OneLineIssuePriority_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("olip")), HtmlTemplate.refresh(((OneLineIssuePriority_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("olip"))));
        }
      }
    };
  }

  /**
   * Callback for the attachment panel: passes the changed attachment entity to
   * refreshCommentsWithAttachment on the cs child, then always returns false.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> refreshComments() {
    return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity entity) {
        checkAndRefreshComments(((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("cs")), entity);
        return false;
      }
    };
  }

  /**
   * Callback for attachment deletion in the panel: queues a refresh of the whole comments list.
   */
  private _FunctionTypes._void_P0_E0 refreshCommentsAfterAttchmentDeleted() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkAndRefreshCommentsAfterAttachmentDeleted(((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("cs")));
      }
    };
  }

  /**
   * Callback for the comments list: it ignores the entity it receives and refreshes the whole
   * atchs panel.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshIssueAttachments() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity entity) {
        checkAndRefreshIssueAttachments(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("atchs")));
      }
    };
  }

  /**
   * Callback for deleting an attachment inside a comment: it refreshes the atchs panel so its list
   * follows the deletion.
   */
  private _FunctionTypes._void_P0_E0 refreshIssueAttachmentsAfterAttachmentInCommentDeleted() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkAndRefreshIssueAttachmentsAfterAttachmentInCommentDeleted(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("atchs")));
      }
    };
  }

  /**
   * The null guard covers rows where no cs child was found, for example when commentsExpanded was
   * false. The change is then ignored.
   */
  private static void checkAndRefreshComments(Comments_HtmlTemplateComponent component, Entity entity) {
    if (null != component) {
      component.refreshCommentsWithAttachment(entity);
    }
  }

  /**
   * Queues a full refresh of the comments list rather than a targeted update with a single entity.
   */
  private static void checkAndRefreshCommentsAfterAttachmentDeleted(Comments_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * atchs is built only in the expanded view, so a null component is expected for collapsed rows,
   * and the refresh is then skipped.
   */
  private static void checkAndRefreshIssueAttachments(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Does the same full refresh as checkAndRefreshIssueAttachments, on the same null-guarded panel.
   */
  private static void checkAndRefreshIssueAttachmentsAfterAttachmentInCommentDeleted(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }
}
