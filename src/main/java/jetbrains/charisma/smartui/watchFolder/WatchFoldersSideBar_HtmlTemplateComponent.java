/*
 * Renders a collapsible sidebar of watch folders as HTML and handles its expand/collapse and
 * show-all events. The before-render handler caches the folder groups from the "wfSettings"
 * parameter into the folders field. renderTemplate and doBuildComponentTree both read that field,
 * so the handler must run before either of them. renderTemplate writes a header link with the
 * pinned-folder count. When the sidebar is expanded, it also writes one
 * WatchFolder_HtmlTemplateComponent child per pinned folder, plus the unpinned ones when allShown
 * is set. doBuildComponentTree builds the same children without writing markup. toggle,
 * toggleShowAll and updateCountsTick queue count requests or client-side scripts, and
 * refreshCountsAndContent re-renders the whole component.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchFoldersSideBar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set when unpinned folders are listed as well as pinned ones. initTemplateProperties resets it
   * to false and toggleShowAll flips it; rendering, tree building and refreshCountsAndContent all
   * branch on it.
   */
  private boolean allShown;
  /**
   * Folder groups cached by the before-render handler from the "wfSettings" parameter; getPinned
   * and getUnpinned are read from it during rendering and tree building.
   */
  private Folders folders;

  /**
   * Constructors differ only in which of action controller and parent they pass; the variants
   * without a template name use "WatchFoldersSideBar".
   */
  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFoldersSideBar", templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent() {
    super(null, null, "WatchFoldersSideBar");
  }

  @Override
  protected void initEventHandlers() {
    // Reads the folder groups once per render so every later read of folders in this pass sees the
    // same settings object's result; a missing "wfSettings" parameter fails here on the cast and
    // call.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        folders = ((IssueFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getFolders();
      }
    };
    // Binds the event path "methodCall_toggle" to toggle(), and the next handler binds
    // "methodCall_toggleShowAll" to toggleShowAll().
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggle")) {
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.toggle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleShowAll")) {
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.toggleShowAll();
      }
    });
  }

  protected void initTemplateProperties() {
    // Each fresh component starts with only pinned folders listed.
    this.allShown = false;
  }

  protected void onEnter() {
    // These three flags are later cast to Boolean and unboxed, so a missing one would throw
    // NullPointerException during rendering; defaulting them to false here avoids that.
    // "wfSettings", "counts", "user" and "folderAction" get no default and must be supplied by the
    // caller.
    if (this.getTemplateParameters().get("readOnlyView") == null) {
      this.getTemplateParameters().put("readOnlyView", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (this.getTemplateParameters().get("canCreateTag") == null) {
      this.getTemplateParameters().put("canCreateTag", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter with the full labeled input name of
    // "watchFoldersSideBar" as fallback; it is registered as the refresh element before the hidden
    // check so both paths use the same id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFoldersSideBar"));
    this.setRefreshElementId(id);

    // When tryRenderHidden handles the component it returns true and nothing else is written for
    // this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }



    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");

    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFoldersSideBar"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");

    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFoldersSideBar"))));
    builderContext.append("\"");

    // The class list always includes "vert-list" and gains "active" only when the settings report
    // expanded; toggle removes "active" on the client when collapsing.
    builderContext.append(" class=\"vert-list ");

    if (((IssueFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getExpanded()) {
      builderContext.append("active");
    }

    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");

    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderSideBarTitle"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");

    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSideBarTitle"))));
    builderContext.append("\"");

    builderContext.append(" class=\"vert-list-title\"");

    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<span class=\"arrow-r_grey\"></span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<span class=\"vert-list-title-text\">");

    // The settings name is HTML-escaped before being written as the title text.
    builderContext.append(HtmlStringUtil.html(((IssueFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).<String>getName()));

    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<span class=\"");

    // The counter class depends on allowRegularUiUpdate: false yields "vert-list-title-counter
    // sb-border2 " and true yields "  ring-tabs__btn__counter". The spaces are always written, so
    // one flag picks between the two styles.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("vert-list-title-counter");
    }

    builderContext.append(" ");

    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("sb-border2");
    }

    builderContext.append(" ");

    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-tabs__btn__counter");
    }

    builderContext.append("\">");

    // The counter shows how many pinned folders there are, measured with QueryOperations.getSize,
    // not an issue count; it is escaped like any other text.
    builderContext.append(HtmlStringUtil.html(QueryOperations.<Entity>getSize(folders.<Entity>getPinned())));

    builderContext.append("</span>");
    builderContext.appendNewLine();

    // The create-tag icon span, with its own ref path and id, is written only when canCreateTag is
    // true.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCreateTag"))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");

      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createTag"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");

      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createTag"))));
      builderContext.append("\"");

      builderContext.append(" class=\"yt-icon__add yt-icon__add_nobottom\"");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_add attach-wrapper__action_icon\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The folder list is written only when expanded; a collapsed sidebar renders just the header
    // link.
    if (((IssueFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getExpanded()) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"vert-list-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Each pinned folder becomes a child component whose "count" comes from
      // counts.count(folder). user, folderAction and readOnlyView are passed through from this
      // component's parameters.
      if (QueryOperations.<Entity>getSize(folders.<Entity>getPinned()) > 0) {
        for (Entity watchFolder : folders.<Entity>getPinned()) {
          builderContext.appendIndent();

          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issueFolder", watchFolder);
          childTemplateParameters.put("count", ((FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")).count(watchFolder));
          childTemplateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
          childTemplateParameters.put("folderAction", ((_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderAction")));
          childTemplateParameters.put("readOnlyView", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              // If the builder hands back an earlier child under the name "wf", it is reused with
              // the new parameters; otherwise a new child is created under this component. Every
              // child shares the ref name "wf".
              String childTemplateName = "wf";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if ((childTemplateComponent == null)) {
                childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
          } else {
              // Without a current component the child is created with no controller, parent or
              // template name.
              childTemplateComponent = new WatchFolder_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("wf");
          {
            TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
            if (_parent != null) {
              // The child is registered under its own template name on the current component, if
              // there is one, before it renders into the same builder context.
              _parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

          builderContext.appendNewLine();
        }
      } else {
        // With no pinned folders, one localized "no pinned" item is written instead, with the
        // escaped settings name as its argument.
        builderContext.appendIndent();
        builderContext.append("<li class=\"vert-list-item no-pinned\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatchFoldersSideBar.No_Pinned_{0}", builderContext, HtmlStringUtil.html(((IssueFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).<String>getName()));

        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // The show-all toggler exists only when there is at least one unpinned folder; otherwise
      // allShown has no visible effect on the list.
      if (QueryOperations.<Entity>getSize(folders.<Entity>getUnpinned()) > 0) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"vert-list-item vert-list-item-toggler ");

        // In the expanded state the toggler row gets "border-bottom" to separate it from the
        // unpinned folders that follow it.
        if (allShown) {
          builderContext.append("border-bottom");
        }

        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");

        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showAll"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");

        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showAll"))));
        builderContext.append("\"");

        builderContext.append(" class=\"more\"");

        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // The link text reflects allShown: expanded shows the localized "Less" text with an up
        // arrow. Collapsed shows "{0} more" with the unpinned count as argument and a down arrow,
        // so 3 unpinned folders give that message with 3.
        if (allShown) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatchFoldersSideBar.Less", builderContext);

          builderContext.appendIndent();
          builderContext.append("<span class=\"more-arrow\">");
          builderContext.append("&#9650;");
          builderContext.append("</span>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatchFoldersSideBar.{0}_more{1}", builderContext, QueryOperations.<Entity>getSize(folders.<Entity>getUnpinned()));

          builderContext.appendIndent();
          builderContext.append("<span class=\"more-arrow\">&#9660;</span>");
          builderContext.appendNewLine();
        }

        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();

        // Unpinned children are built the same way as pinned ones, but their "count" comes from
        // counts.requestCount(folder) instead of count(folder).
        if (allShown) {
          for (Entity watchFolder : folders.<Entity>getUnpinned()) {
            builderContext.appendIndent();

            final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issueFolder", watchFolder);
            childTemplateParameters.put("count", ((FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")).requestCount(watchFolder));
            childTemplateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
            childTemplateParameters.put("folderAction", ((_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderAction")));
            childTemplateParameters.put("readOnlyView", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "wf";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if ((childTemplateComponent == null)) {
                  childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new WatchFolder_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("wf");
            {
              TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
              if (_parent != null) {
                _parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

            builderContext.appendNewLine();
          }
        }
      }

      builderContext.appendIndent();
      builderContext.appendNewLine();

      // The highlighter call goes into the named "__JAVASCRIPT_CONTENT__" block rather than inline
      // markup; it is only emitted when the list is rendered, that is when expanded.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("charisma.smartui.WatchFolderHighlighter.highlightActive();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }

    // Closes the indent opened after the outer div's start tag, matching the increase made before
    // the header link.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate under the same conditions (expanded,
   * non-empty pinned, unpinned only with allShown), without writing HTML. Any change to which
   * children renderTemplate creates must be repeated here to keep the trees in step.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((IssueFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getExpanded()) {
      if (QueryOperations.<Entity>getSize(folders.<Entity>getPinned()) > 0) {
        for (Entity watchFolder : folders.<Entity>getPinned()) {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issueFolder", watchFolder);
          childTemplateParameters.put("count", ((FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")).count(watchFolder));
          childTemplateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
          childTemplateParameters.put("folderAction", ((_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderAction")));
          childTemplateParameters.put("readOnlyView", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "wf";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              // Reuses an earlier "wf" child with the new parameters when the builder returns one;
              // the order of the two branches is the reverse of renderTemplate's, with the same
              // effect.
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component the child is created from its parameters alone and is
            // not attached to any parent.
            childTemplateComponent = new WatchFolder_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // Both conditions are needed: unpinned children exist in the tree only when there are
      // unpinned folders and the show-all state is on, matching renderTemplate.
      if (QueryOperations.<Entity>getSize(folders.<Entity>getUnpinned()) > 0 && allShown) {
        for (Entity watchFolder : folders.<Entity>getUnpinned()) {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issueFolder", watchFolder);
          childTemplateParameters.put("count", ((FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")).requestCount(watchFolder));
          childTemplateParameters.put("user", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
          childTemplateParameters.put("folderAction", ((_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderAction")));
          childTemplateParameters.put("readOnlyView", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "wf";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new WatchFolder_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Does nothing unless the settings are collapsible. Otherwise it flips the expanded flag.
   * Expanding requests counts and re-renders the whole component, because the list markup is
   * absent while collapsed. Collapsing sends only a script that removes "active" from the sidebar
   * element; it queues no re-render.
   */
  public void toggle() {
    if (((IssueFolderSidebarSettings) this.getTemplateParameters().get("wfSettings")).isCollapsible()) {
      ((IssueFolderSidebarSettings) this.getTemplateParameters().get("wfSettings")).setExpanded(!(((IssueFolderSidebarSettings) this.getTemplateParameters().get("wfSettings")).getExpanded()));
      if (((IssueFolderSidebarSettings) this.getTemplateParameters().get("wfSettings")).getExpanded()) {
        refreshCountsAndContent();
      } else {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();

            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id of "watchFoldersSideBar" is escaped with JsStringUtil.stringLiteral
            // before being placed inside the quoted findGlobal argument.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFoldersSideBar"))));
            builderContext.append("\", [])).removeClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    }
  }

  /**
   * The map starts empty and is handed to counts.update. The script then writes one text
   * assignment per entry the map holds afterwards, so an empty map yields a script with no
   * assignments. The script is built before executeCommand runs.
   */
  public void updateCountsTick() {
    final Map<Entity, Integer> updated = MapSequence.fromMap(new HashMap<Entity, Integer>());
    ((FolderCounts) this.getTemplateParameters().get("counts")).update(updated);
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();

        builderContext.appendIndent();
        for (Entity watchFolder : SetSequence.fromSet(MapSequence.fromMap(updated).keySet())) {
          // Keys come from the map's own key set, so the lookup finds a value, which is unboxed
          // into an int.
          int c = MapSequence.fromMap(updated).get(watchFolder);
          builderContext.appendIndent();
          builderContext.append("$(\"#\" + \"");
          // Each element id is taken from ParameterUtil.getParameterString with "ic" and the
          // folder. The count is turned into text with String.valueOf and escaped with
          // JsStringUtil.stringLiteral inside the quoted text() argument.
          builderContext.append(ParameterUtil.getParameterString("ic", watchFolder));
          builderContext.append("\").text(\"");
          builderContext.append(JsStringUtil.stringLiteral(String.valueOf(c)));
          builderContext.append("\");");
          builderContext.appendNewLine();
        }
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    ((FolderCounts) this.getTemplateParameters().get("counts")).executeCommand();
  }

  public void toggleShowAll() {
    // Flipping the flag alone changes nothing on screen; the refresh below re-renders with the new
    // state, showing or hiding unpinned folders.
    allShown = !(allShown);
    refreshCountsAndContent();
  }

  /*package*/ void refreshCountsAndContent() {
    // This local variable shadows the folders field. With allShown it takes every sorted folder
    // from the settings, otherwise only the pinned ones, so counts are requested just for folders
    // that will be displayed.
    Iterable<Entity> folders;
    if (allShown) {
      folders = ((IssueFolderSidebarSettings) this.getTemplateParameters().get("wfSettings")).<Entity>getAllSortedFolders();
    } else {
      folders = ((IssueFolderSidebarSettings) this.getTemplateParameters().get("wfSettings")).getFolders().<Entity>getPinned();
    }
    // count is called once per folder to queue its count before executeCommand sends them as one
    // batch.
    for (Entity folder : Sequence.fromIterable(folders)) {
      ((FolderCounts) this.getTemplateParameters().get("counts")).count(folder);
    }
    ((FolderCounts) this.getTemplateParameters().get("counts")).executeCommand();
    // The refresh is added after the counts command, so the re-render of this component follows
    // the count request in the response.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
