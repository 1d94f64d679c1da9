/*
 * Renders and serves the visibility editor for a single comment: a div that, when the showSettings
 * parameter is true, holds a dropdown anchor naming who can see the comment, a combobox bound to
 * an editable list of groups and users, and a markupHelp child component. Before each render the
 * component caches the issue's permitted groups and users and the wrapper's current selection in
 * two fields, which the text helpers and the bound input then read. A change event on the combobox
 * writes the local selection back to the wrapper, and a Load event answers with JavaScript that
 * fills one page of combobox options. onEnter must run before rendering so the Boolean parameters
 * are never null when unboxed.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Union of the issue's permittedGroup and permittedUser links, filled by the before-render
   * handler; when it is non-empty, getGroupName and getEmptyElementText can choose the "same as
   * issue" wording.
   */
  private Iterable<Entity> issuePermittedGroupsAndUsers;
  /**
   * The selection being edited: seeded from the wrapper before render, replaced by the bound-value
   * populator when the input is posted, pushed back to the wrapper on the change event, and
   * emptied by reset.
   */
  private Iterable<Entity> localPermittedGroupsAndUsers;


  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Without a parent or controller the ref name falls back to "CommentSettings".
   */
  public CommentSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentSettings", templateParameters);
  }

  public CommentSettings_HtmlTemplateComponent() {
    super(null, null, "CommentSettings");
  }

  /**
   * Installs the before-render hook and both handlers for the permittedGroup widget; they all read
   * the same "wrapper" template parameter, which must hold a CommentWrapper.
   */
  protected void initEventHandlers() {
    // Runs before every render, so both fields are refreshed from the wrapper and issue each time
    // rather than kept from an earlier request.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity issue = ((CommentWrapper) getTemplateParameters().get("wrapper")).getIssue();
        // The concatenated query is turned into a list so that the repeated emptiness checks in
        // getGroupName work on one fixed result.
        issuePermittedGroupsAndUsers = Sequence.fromIterable(QueryOperations.concat(AssociationSemantics.getToMany(issue, "permittedGroup"), AssociationSemantics.getToMany(issue, "permittedUser"))).toListSequence();
        localPermittedGroupsAndUsers = ((CommentWrapper) getTemplateParameters().get("wrapper")).getGroupsAndUsers();
      }
    };
    // On a combobox change the posted selection, already stored in localPermittedGroupsAndUsers by
    // the populator, is handed to the wrapper.
    addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CommentWrapper) getTemplateParameters().get("wrapper")).setGroupsAndUsers(localPermittedGroupsAndUsers);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Supplied together with the change handler; it returns the showSettings parameter, which
      // onEnter guarantees is not null.
      public Boolean invoke() {
        return (Boolean) getTemplateParameters().get("showSettings");
      }
    }));
    // Lazy option loading: the widget sends a search prefix and a skip offset, and the reply is
    // JavaScript that the client evaluates.
    addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = (String) ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = (Integer) ControllerOperations.getEventParameter("skip", Integer.class);
        // A null prefix becomes "" and a null skip becomes 0 inside getpermittedGroupData, so
        // missing event parameters still yield the first page.
        final String data = getpermittedGroupData(prefix, skip);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Defaults both flags to false so that the (Boolean) casts during render and tree building never
   * unbox a null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("showSettings") == null) {
      getTemplateParameters().put("showSettings", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the outer div; its inner content, including the bound combobox and the markupHelp
   * child, exists only when showSettings is true.
   */
  protected void renderTemplate(Map<String, Object> templateMap, TBuilderContext builderContext) {
    String refName = "commentSettings";
    // An explicit "id" parameter wins; otherwise the id is derived from the component's labeled
    // input name, and the same id is registered as the element to refresh.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(refName));
    setRefreshElementId(id);
    // When the framework renders this component hidden, nothing below is emitted.
    if (tryRenderHidden(templateMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(refName));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(refName))));
    builderContext.append("\"");
    // The class attribute always holds exactly one word: showSettings true gives
    // "commentVisibilityEdit " and false gives " hidden".
    builderContext.append(" class=\"");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")) {
      builderContext.append("commentVisibilityEdit");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings"))) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The "Visible to" label, the anchor, the combobox and the markup help appear only in edit
      // mode.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")) {
        {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"action\"");
          builderContext.append(">");
          ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("CommentSettings.Visible_to", builderContext);

          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"regCC\" onclick=\"");

          builderContext.appendIndent();

          builderContext.appendIndent();
          builderContext.append("return regMBC2(this, event);");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {

            // The anchor's title uses the long form of the visibility text and its body the short
            // form, both from getGroupName.
            String permittedGroupAnchorRefName = "permittedGroupAnchor";
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(permittedGroupAnchorRefName));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(permittedGroupAnchorRefName))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupName(true)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<span class=\"comment-visibility-text-placeholder\">");
              builderContext.append(HtmlStringUtil.html(((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupName(false)));

              builderContext.append("</span><span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();

          String permittedGroupRefName = "permittedGroup";
          // Registers the local selection as the value of the "permittedGroup" input; on post the
          // populator replaces the field with the submitted entities, and the value returned here
          // is what is written into _valueId.
          final Iterable<Entity> boundValue = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).localPermittedGroupsAndUsers, new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedBoundValue = ((BoundValue<Iterable<Entity>>) boundValue);
              ((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).localPermittedGroupsAndUsers = (Iterable<Entity>) typedBoundValue.getParameterValues(Entity.class);
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(permittedGroupRefName), true), true);
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(permittedGroupRefName));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(permittedGroupRefName))));
          builderContext.append("\"");
          // showMoreOnEmpty and the localized showMore text tell the client combobox to offer
          // further items through the Load event.
          builderContext.append(" class=\"combobox bind\" _valueId=\"");
          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(boundValue)));
          builderContext.append("\" showMoreOnEmpty=\"true\" showMore=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UI.Type_to_find_more_items")));
          builderContext.append("\"></div>");
          builderContext.appendNewLine();

          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          // The child learns whether the comment uses Markdown; the lookup default is null, so a
          // missing value reaches the child as null.
          childTemplateParameters.put("usesMarkdown", PrimitiveAssociationSemantics.get(((CommentWrapper) ((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("wrapper")).getComment(), "usesMarkdown", Boolean.class, null));
          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              // A child from the previous render is reused with fresh parameters, so its state
              // survives re-rendering; only when none exists is a new one created.
              childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent("markupHelp");
              if (childTemplateComponent == null) {
                childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(parentTemplateComponent, "markupHelp", childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component the child is built with no controller, parent or ref
              // name.
              childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
          }

          {
            childTemplateComponent.setRefName("markupHelp");
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              // The child is attached under its template name before it is built.
              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }

          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child creation in renderTemplate so that, when showSettings is true, the component
   * tree contains the same markupHelp child, reused when one exists and attached to the current
   * component.
   */
  protected void doBuildComponentTree(Map<String, Object> templateMap, TBuilderContext builderContext) {
    {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")) {
        {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("usesMarkdown", PrimitiveAssociationSemantics.get(((CommentWrapper) ((CommentSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("wrapper")).getComment(), "usesMarkdown", Boolean.class, null));
          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent("markupHelp");
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(parentTemplateComponent, "markupHelp", childTemplateParameters);
              }
              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Without a parent this uses the constructor that defaults the ref name to
              // "CommentSettings".
              childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(childTemplateParameters);
            }
          }

          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }

  }

  /**
   * Picks the title (true) or the short text (false). Only when the issue has permitted groups or
   * users and the comment is visible to all users does it show the "same as issue" wording; in
   * every other case it describes the comment's own groups and users. Example: issue limited to
   * one group, comment with no groups or users gives the "Same as issue" text; issue with no
   * limits always gives the group-based wording.
   */
  private String getGroupName(boolean valueForTitle) {
    if (valueForTitle) return (!(QueryOperations.isEmpty(issuePermittedGroupsAndUsers)) ? (isAllUsersVisibilityOnly() ? ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CommentSettings_TemplateController.Comment_is_visible_to_Same_as_issue_group_only") : getOnlyToGroupTitle()) : getOnlyToGroupTitle());
    else return (!(QueryOperations.isEmpty(issuePermittedGroupsAndUsers)) ? (isAllUsersVisibilityOnly() ? getSameAsIssueText() : getOnlyToGroupText()) : getOnlyToGroupText());
  }

  /**
   * Clears the edited selection to an empty query of Entity; nothing here writes that to the
   * wrapper.
   */
  public void reset() {
    localPermittedGroupsAndUsers = QueryOperations.<Entity>empty("Entity");
  }

  /**
   * True when the comment is null, has no groups and no users, or has exactly one group and no
   * users where that group's name equals the all-users group's name. Both name lookups fall back
   * to the localized all-users name, so a group with no stored name also matches. Any user, or two
   * or more groups, gives false.
   */
  public boolean isAllUsersVisibilityOnly() {
    Entity comment = ((CommentWrapper) getTemplateParameters().get("wrapper")).comment;
    if (EntityOperations.equals(comment, null)) return true;
    List<Entity> groups = Sequence.fromIterable(AssociationSemantics.getToMany(comment, "permittedGroup")).toListSequence();
    if (QueryOperations.getSize(groups) == 0 && QueryOperations.isEmpty(AssociationSemantics.getToMany(comment, "permittedUser"))) return true;
    if (QueryOperations.getSize(groups) == 1 && QueryOperations.isEmpty(AssociationSemantics.getToMany(comment, "permittedUser"))) {
      return ((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("allUsersGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())).equals(PrimitiveAssociationSemantics.get(QueryOperations.getFirst(groups), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    }
    return false;
  }

  /**
   * Long form: a null comment counts as visible to the localized all-users group; otherwise the
   * full presentation of its groups and users is put into the "{0}" slot of the localized message.
   */
  public String getOnlyToGroupTitle() {
    Entity comment = ((CommentWrapper) getTemplateParameters().get("wrapper")).comment;
    String who;
    if (EntityOperations.equals(comment, null)) {
      who = UserGroupImpl.getAllUsersGroupNameInLocale();
    } else {
      who = VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany(comment, "permittedGroup"), AssociationSemantics.getToMany(comment, "permittedUser"));
    }
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CommentSettings_TemplateController.Comment_is_visible_to_{0}_group_only", who);
  }

  /**
   * Short form of the same information, using the shorter visibility presentation.
   */
  public String getOnlyToGroupText() {
    Entity comment = ((CommentWrapper) getTemplateParameters().get("wrapper")).comment;
    if (EntityOperations.equals(comment, null)) return UserGroupImpl.getAllUsersGroupNameInLocale();
    return VisibilityGroupsProvider.getVisibilityPresentation(AssociationSemantics.getToMany(comment, "permittedGroup"), AssociationSemantics.getToMany(comment, "permittedUser"));
  }

  /**
   * Text for the case with no selection: "same as issue" when the issue restricts visibility,
   * otherwise the all-users group name.
   */
  public String getEmptyElementText() {
    return (!(QueryOperations.isEmpty(issuePermittedGroupsAndUsers)) ? getSameAsIssueText() : UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private String getSameAsIssueText() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CommentSettings_TemplateController.Same_as_issue");
  }

  /**
   * Builds a JavaScript snippet that fills one page of the permittedGroup combobox. Options come
   * from the visibility provider, given the wrapper's current groups and users, the issue and the
   * search text, already sorted.
   */
  public String getpermittedGroupData(String searchText, final Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String searchText) {
        return ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getSortedGroupsAndUsersForVisibility(((CommentWrapper) getTemplateParameters().get("wrapper")).getGroupsAndUsers(), ((CommentWrapper) getTemplateParameters().get("wrapper")).getIssue(), searchText);
      }
    }.invoke((searchText == null ? "" : searchText));

    final boolean remote = true;
    // Page size; it is also sent to the client so it can compute the next skip.
    final int step = 25;
    // Mutable holders because the anonymous builder below cannot assign to captured local
    // variables.
    final Wrappers._int size = new Wrappers._int(0);
    final Wrappers._boolean exactSize = new Wrappers._boolean(true);

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();

        builderContext.appendIndent();
        builderContext.append("var a = [");
        {
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> itemViewer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity groupOrUser) {
              return (String) VisibilityGroupsProvider.getElementPresentation(groupOrUser);
            }
          };
          int count = 0;
          // one item beyond the page tells whether the list is complete
          Iterator<Entity> it = QueryOperations.take(QueryOperations.skip(records, (skip == null ? 0 : skip)), step + 1).iterator();
          for (; it.hasNext(); ) {
            // Only step items are written; the extra item taken stays unread, so hasNext tells
            // whether more exist. Example: skip 50 with 60 records reads 10, hasNext is false and
            // exactSize stays true; with 80 records it takes 26, writes 25 and exactSize becomes
            // false.
            if (count >= step) break;
            count++;
            Entity r = it.next();
            String v = itemViewer.invoke(r);
            if (!first) builderContext.append(",");
            else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Both text and id pass through the JavaScript string-literal escaper because they are
            // placed inside double-quoted literals.
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            // The option id is the entity's string form from the type convert manager, the same
            // form used for the checked ids below, so the client can match checked ids against
            // option ids.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(r)));
            builderContext.append("\"}");
          }
          size.value = count;
          if (it.hasNext()) {
            exactSize.value = false;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var checked = [");
        {
          boolean first = true;
          // Registers the input under the same "permittedGroup" name as in renderTemplate, so the
          // checked ids reflect any posted selection as well as the stored one.
          Iterable<Entity> items = InputUtil.toSequence((Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(localPermittedGroupsAndUsers, new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedBoundValue = ((BoundValue<Iterable<Entity>>) boundValue);
              localPermittedGroupsAndUsers = (Iterable<Entity>) typedBoundValue.getParameterValues(Entity.class);
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"), true), true));

          for (Entity item : items) {
            if (!first) builderContext.append(",");
            else {
              first = false;
            }
            builderContext.append("\"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(item)));
            builderContext.append("\"");
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();

        // Emits cr.findGlobal(widgetId, []).update(a, checked, size, undefined, undefined, true,
        // step, exactSize); for a full page with more items left this ends in "25, undefined,
        // undefined, true, 25, false".
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "permittedGroup"))));
        builderContext.append("\", []).update(a, checked, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", undefined, undefined, true, ");
        builderContext.append(String.valueOf(step));
        builderContext.append(", ");
        builderContext.append(String.valueOf(exactSize.value));
        builderContext.append(")");

        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
