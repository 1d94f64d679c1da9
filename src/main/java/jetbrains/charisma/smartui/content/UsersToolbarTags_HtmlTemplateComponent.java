/*
 * Renders a tag button for the issue toolbar, feeds its combobox with paged tag suggestions, and
 * applies the chosen tag to issues. renderTemplate writes the button markup and client script. The
 * script wires a UserToolbarTagCombo whose selection callback posts methodCall_addTag.
 * initEventHandlers routes the combo's Load event to getuserTagsComboData and that method call to
 * addTag. Both ends share state only through the template parameters asLinks, singleIssue,
 * filterData and tagsChanged. onEnter must fill asLinks before rendering.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UsersToolbarTags_HtmlTemplateComponent extends TemplateComponent {
  public UsersToolbarTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersToolbarTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersToolbarTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersToolbarTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersToolbarTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersToolbarTags", templateParameters);
  }

  public UsersToolbarTags_HtmlTemplateComponent() {
    super(null, null, "UsersToolbarTags");
  }

  protected void initEventHandlers() {
    // The combo's Load event carries the typed prefix and a paging offset, and its answer is
    // script for the browser to evaluate rather than markup.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("userTagsCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        String data = UsersToolbarTags_HtmlTemplateComponent.this.getuserTagsComboData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        UsersToolbarTags_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The four __param__ names read here must match the object keys the rendered script sends with
    // methodCall_addTag.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_addTag")) {

      public void handle() {
        UsersToolbarTags_HtmlTemplateComponent.this.addTag((String) ControllerOperations.getEventParameter("__param__tagId", String.class), (String) ControllerOperations.getEventParameter("__param__tagName", String.class), (Boolean) ControllerOperations.getEventParameter("__param__allIssuesAreSelected", Boolean.class), (String) ControllerOperations.getEventParameter("__param__packagedIssueIds", String.class));
      }
    });
  }

  protected void onEnter() {
    // renderTemplate casts asLinks to Boolean and unboxes it twice, so an absent value is
    // defaulted to false here before rendering.
    if (this.getTemplateParameters().get("asLinks") == null) {
      this.getTemplateParameters().put("asLinks", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the labeled input name is used, and the same id
    // is registered as the element a refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"));
    this.setRefreshElementId(id);
    // When the component renders hidden, no markup or script is emitted at all.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userToolbarTags"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"))));
    builderContext.append("\"");
    // Exactly one of yt-btn_as-link or btn_wide is added, depending on asLinks.
    builderContext.append(" class=\"ring-btn ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn_wide");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-tag-ico font-icon icon-tag\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    // The combo's current value is registered as an input and echoed back as _valueId, so a posted
    // selection survives re-rendering.
    Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userTagsCombo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userTagsCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userTagsCombo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox bind toolbar-user-tags-combo\" customClass=\"toolbar-user-tags-combo\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\" bid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"))));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes to a separate JavaScript block, not inline in the markup. It builds the
    // combo from the toolbar and combo widget ids plus the localized tooltip. Its callback
    // forwards the selection to addTag and records an analytics event.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.UserToolbarTagCombo($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userToolbarTags"))));
    builderContext.append("\", [])), cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userTagsCombo"))));
    builderContext.append("\", []), \"");
    builderContext.append(JsStringUtil.stringLiteral(((UsersToolbarTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddTagTooltip()));
    builderContext.append("\", function (tagId, tagText, allIssuesAreSelected, packagedIssueIds) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_addTag")));
    builderContext.append("\", {__param__tagId: tagId, __param__tagName: tagText, __param__allIssuesAreSelected: allIssuesAreSelected, __param__packagedIssueIds: packagedIssueIds});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("analytics.trackEvent(\"");
    builderContext.append(JsStringUtil.stringLiteral(StatisticsUtil.getToolBarCategory()));
    builderContext.append("\", \"addTagWithMouse\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the current user's tags whose names match the prefix, as found by the watch folder
   * service. Without a singleIssue parameter, pinned tags come before the rest. With one, the
   * service orders them by relevance to that issue's project.
   */
  private Iterable<Entity> getTagsFiltered(final String prefix) {
    final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    final Entity issue = (Entity) this.getTemplateParameters().get("singleIssue");
    final Iterable<Entity> allTags = ((UserTagsProvider) ServiceLocator.getBean("watchFolderService")).findTagsInPrefixTree(user, prefix);
    if (EntityOperations.equals(issue, null)) {
      // A tag counts as pinned when WatchFolderImpl.isNotUnpinned holds for it and the current
      // user.
      Iterable<Entity> pinned = Sequence.<Entity>fromIterable(allTags).where(new IWhereFilter<Entity>() {

        @Override
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(user, it);
        }
      });
      // pinned tags first, then the rest
      Iterable<Entity> filtered = QueryOperations.concat(pinned, QueryOperations.exclude(allTags, pinned));
      return filtered;
    }
    return ((UserTagsProvider) ServiceLocator.getBean("watchFolderService")).sortByRelevance(AssociationSemantics.<Entity>getToOne(issue, "project"), allTags, user);
  }

  public String getAddTagTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersToolbarTags.Add_tag");
  }

  /**
   * Looks up the tag from the id and name the combo sent. Tagging happens only if the tag is
   * visible to the current user. If it is not visible, nothing is tagged and no message is shown,
   * yet the reload or refresh at the end still runs. If the tag cannot be found, an error is shown
   * and the method returns early.
   */
  public void addTag(String tagId, String tagName, boolean allIssuesAreSelected, String packagedIssueIds) {
    try {
      final Entity tag = this.getTag(tagId, tagName);
      if (EntityOperations.equals(tag, null)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersToolbarTags.Cannot_find_tag_by_given_name")));
        return;
      }
      if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isVisibleFor(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), tag)) {
        // All matching issues come from the page's filterData when the client says everything is
        // selected. Otherwise only the packaged ids the client sent are decoded.
        final Iterable<Entity> issues = (allIssuesAreSelected ? ((FilterData) this.getTemplateParameters().get("filterData")).getIssues(true, true) : getIssues(packagedIssueIds));
        // The selection is loaded into a Context only to check, for every selected issue, whether
        // the tag may be added.
        Context context = new Context();
        context.setSelectedIssues(issues);
        if (context.canTagUntagSelectedIssues(tag)) {
          // current is compared before it is incremented, so 1000 issues are tagged before the
          // first flush. With 2500 issues, the session is flushed before the 1001st and 2001st
          // tag. The final flush then writes the last 500.
          int nextPageStart = 1000;
          int current = 0;
          // flush the session after every 1000 tagged issues
          for (Entity issue : Sequence.<Entity>fromIterable(issues).toListSequence()) {
            if (current++ >= nextPageStart) {
              DnqUtils.getCurrentTransientSession().flush();
              nextPageStart += 1000;
            }
            ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).tag(issue, tag);
          }
          DnqUtils.getCurrentTransientSession().flush();
        } else {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersToolbarTags.You_don_t_have_a_permission_to_add_tag_to_all_selected_issues")));
        }
      }
      // A whole-filter operation reloads the window. A selection-based one notifies the optional
      // tagsChanged callback and refreshes only the parent component.
      if (allIssuesAreSelected) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.reloadWindow(this));
      } else {
        if ((_FunctionTypes._void_P0_E0) this.getTemplateParameters().get("tagsChanged") != null) {
          ((_FunctionTypes._void_P0_E0) this.getTemplateParameters().get("tagsChanged")).invoke();
        }
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      }
    } catch (LogicException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getLocalizedMessage()));
    }
  }

  /**
   * The tag is looked up by a composite key: the name, a dash, then the local part of the parsed
   * entity id. For example, a tag named "Star" whose id has local id 42 is looked up as "Star-42".
   * An id that cannot be parsed, or any other failure, yields null, which addTag reports as a
   * missing tag.
   */
  private Entity getTag(String id, String name) {
    try {
      EntityId entityId = PersistentEntityId.toEntityId(id);
      String tagFqName = name + "-" + entityId.getLocalId();
      return IssueTagImpl.findById(tagFqName);
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * The packaged id string is decoded by the command service, the same encoding the client sends
   * as packagedIssueIds.
   */
  private Iterable<Entity> getIssues(String packagedIssueIds) {
    return ((CommandService) ServiceLocator.getBean("commandService")).decodeIssues(packagedIssueIds);
  }

  /**
   * Builds a script that defines an array of up to 20 tag entries and passes it to the combo's
   * update call together with paging figures. A null prefix is treated as empty, so every tag is a
   * candidate.
   */
  public String getuserTagsComboData(String prefix, Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {

      public Iterable<Entity> invoke(String prefix) {
        return UsersToolbarTags_HtmlTemplateComponent.this.getTagsFiltered(prefix);
      }
    }.invoke((prefix == null ? "" : prefix));
    boolean remote = true;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size starts at Integer.MAX_VALUE because the total count is unknown until the records are
    // walked. to and from are derived from it, the requested skip and the step of 20 through
    // FilterUtil.
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, step);
    from.value = FilterUtil.substract(to.value, step);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        // first suppresses the comma before the first object, so the emitted array literal has no
        // leading separator.
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity wf) {
            // A tag without a stored name is shown with IssueFolderImpl's null name instead of an
            // empty string.
            return (String) PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity wf) {
            return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(wf, "IssueFolder")).getCssClass(wf);
          }
        };
        int i = 0;
        // Records before from are skipped, and the loop stops after step entries or when the
        // records run out. i ends as the number actually emitted.
        Iterator<Entity> iter = Sequence.<Entity>fromIterable(QueryOperations.<Entity>skip(records, from.value)).iterator();
        for (; iter.hasNext() && i < step; i++) {
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // Each entry's id is the type converter's string form of the entity, and the combo hands
          // it back as tagId when the user picks a tag.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false, styleClass: \"");
          builderContext.append(JsStringUtil.stringLiteral(styleRenderer.invoke(r)));
          builderContext.append("\"}");
        }
        // If records remain after this page, the size is reported as to and is not exact, so the
        // combo can ask for more. Otherwise the true total is known. For example, from 40 with 7
        // records left gives i = 7, so size and to both become 47 and exactSize is true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + i;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userTagsCombo"))));
        // The arguments to update are, in order: entries, size, from, to, whether size is under
        // 20, the page size 20, and whether size is exact.
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(size.value < 20));
        builderContext.append(", ");
        builderContext.append(String.valueOf(20));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
