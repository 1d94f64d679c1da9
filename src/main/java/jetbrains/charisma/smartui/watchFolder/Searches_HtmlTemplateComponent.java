/*
 * Builds a watch-folder sidebar from three folder lists (projects, tags and saved searches), an
 * edit dialog, a create-tag dialog and a hidden ticker span, and connects them through callbacks.
 * onEnter fills in default parameters, registers this component with the sideBarUpdater bean and
 * creates one settings object per list, and onDestroy unregisters it. A before-render handler
 * computes canCreateTag and a new FolderCounts whose timer starts and stops the ticker, and those
 * values are passed into the list children. renderTemplate and doBuildComponentTree walk the same
 * five children with the same parameters, reusing a child of the same name when the builder
 * context supplies one. The callbacks handed to children find their siblings by the names "psb",
 * "tsb", "sqsb", "ewfd" and "ct", then refresh or open them.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.SideBarUpdater;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Searches_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Folder counts shared by the three list children through their "counts" parameter. The
   * before-render handler replaces it on each pass, and append$Counts and set$Counts can also
   * replace it.
   */
  private FolderCounts counts;
  /**
   * Per-list display settings built in onEnter for the "user" parameter and passed to the matching
   * child as "wfSettings": projects to "psb", tags to "tsb" and saved searches to "sqsb".
   */
  private IssueFolderSidebarSettings projectsSettings;
  private IssueFolderSidebarSettings tagsSettings;
  private IssueFolderSidebarSettings savedSearchSettings;

  /**
   * Whether the "user" parameter holds CREATE_WATCH_FOLDER. It is false until the first
   * before-render pass sets it, is passed to "tsb" and is read by the create-tag click handler's
   * condition.
   */
  private boolean canCreateTag;

  /**
   * Each constructor forwards its arguments to TemplateComponent, passing null for the controller
   * or parent its signature leaves out.
   */
  public Searches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Searches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "Searches"; this one also takes the parameter map.
   */
  public Searches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Searches", templateParameters);
  }

  public Searches_HtmlTemplateComponent() {
    super(null, null, "Searches");
  }



  /**
   * Registers one before-render handler and two event handlers. Both event handlers resolve
   * children by name when they fire rather than when they are registered, so they act on whichever
   * children the latest build attached.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "user" parameter is cast to Entity, wrapped as UserImpl through DnqUtils, and asked
        // whether that same user entity holds CREATE_WATCH_FOLDER.
        canCreateTag = ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, (Entity) getTemplateParameters().get("user"));
        Searches_HtmlTemplateComponent component = Searches_HtmlTemplateComponent.this;
        // start and stop each look up the ticker widget anew and queue an HtmlTickComponent start
        // or stop command for it with Widget.addCommandResponseSafe. start forwards the tick
        // period it receives.
        TimerControlledObject timer = new TimerControlledObject() {
          @Override
          public void start(Period tickPeriod) {
            Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])), HtmlTickComponent.start(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])).getWidgetId(), tickPeriod));
          }

          @Override
          public void stop() {
            Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])), HtmlTickComponent.stop(component.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])).getWidgetId()));
          }
        };
        // A new FolderCounts is built on every before-render pass, so the counts from an earlier
        // render are dropped and the children built next receive this object.
        counts = new FolderCounts(timer);
      }
    };
    // Every tick event of the countIssuesTicker widget calls updateCountsTick on the saved-search
    // list "sqsb" only. The project and tag lists are not called from here.
    TemplateEventHandler tickHandler = new TemplateEventHandler(this.getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
      }
    });
    addEventHandler(tickHandler);
    // The click source is the "createTag" widget inside the tag list "tsb", reached through
    // FakeTemplateComponent.getChild, and the action opens the "ct" dialog. The third function
    // reads canCreateTag each time the framework evaluates it, so it sees the value from the
    // latest before-render pass.
    TemplateEventHandler createTagHandler = new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tsb").getWidget("createTag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CreateTagDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("ct")).showDialog();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canCreateTag;
      }
    });
    addEventHandler(createTagHandler);
  }

  /**
   * Fluent setter that replaces the shared counts and returns this for chaining. The next
   * before-render pass replaces the value again.
   */
  public Searches_HtmlTemplateComponent append$Counts(FolderCounts counts) {
    this.counts = counts;
    return this;
  }

  
  /**
   * "hideProjects" defaults to false because both build methods unbox it with a negation, and a
   * null value would throw NullPointerException there. "allowRegularUiUpdate" also defaults to
   * false before it is forwarded to children. An explicit value is kept as given. The component
   * then adds itself as a sideBarUpdater listener, which onDestroy removes.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hideProjects") == null)
      getTemplateParameters().put("hideProjects", false);
    if (getTemplateParameters().get("allowRegularUiUpdate") == null)
      getTemplateParameters().put("allowRegularUiUpdate", false);
    ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).addListener(this);
    // The settings objects are rebuilt on each onEnter, so children receive new instances after
    // every entry.
    projectsSettings = new ProjectsSidebarSettings((Entity) getTemplateParameters().get("user"));
    tagsSettings = new TagsSidebarSettings((Entity) getTemplateParameters().get("user"));
    // Unlike the other two, the saved-search settings are built with an extra true argument.
    savedSearchSettings = new SavedQuerySidebarSettings((Entity) getTemplateParameters().get("user"), true);
  }

  
  @Override
  protected void onDestroy() {
    // The finally block runs super.onDestroy even if the bean lookup or removeListener throws, so
    // the base teardown still happens. The exception still propagates afterwards.
    try {
      ((SideBarUpdater)ServiceLocator.getBean("sideBarUpdater")).removeListener(this);
    } finally {
      super.onDestroy();
    }
  }

  
  /**
   * Emits the children in a fixed order: the project list (skipped when hideProjects is true), the
   * tag list, the saved-search list, the edit dialog and the create-tag dialog, followed by the
   * ticker span and a closing line. Each block builds a parameter map, reuses or creates the
   * child, sets its ref name, attaches it and builds it. The same tree is built in
   * doBuildComponentTree, so a change here must be repeated there.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // When hideProjects is true, no child is built or attached under "psb" in this pass.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProjects"))) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        TemplateComponent childTemplateComponent;
        // All three lists receive the same counts object and the same "user" entity, and each gets
        // its own folderAction callback. Only "wfSettings" differs between them, plus
        // "canCreateTag" for tags.
        childTemplateParameters.put("counts", counts);
        childTemplateParameters.put("wfSettings", projectsSettings);
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        // onFolderAction returns a new callback object on each call, bound to this component
        // instance through the outer reference.
        childTemplateParameters.put("folderAction", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFolderAction());
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "psb";
          // If the context holds a child under this name, that child is kept and only its
          // parameter map is replaced. Otherwise a new list component is created with this
          // component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is created detached, with null controller, parent
          // and name, and the attach step below is skipped.
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name is set on both new and reused children before the child is attached under
        // its template name.
        childTemplateComponent.setRefName("psb");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Each child is built right away, so the output follows the block order.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      childTemplateParameters.put("counts", counts);
      childTemplateParameters.put("wfSettings", tagsSettings);
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      childTemplateParameters.put("folderAction", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFolderAction());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      // Only the tag list gets canCreateTag. It is read from the current component, so it reflects
      // the latest before-render pass.
      childTemplateParameters.put("canCreateTag", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateTag);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "tsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("tsb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      childTemplateParameters.put("counts", counts);
      childTemplateParameters.put("wfSettings", savedSearchSettings);
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      childTemplateParameters.put("folderAction", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFolderAction());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sqsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sqsb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      // The edit dialog gets the onSaveOrDelete callback and the shared allowRegularUiUpdate flag.
      childTemplateParameters.put("onSaveOrDelete", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ewfd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      // The create-tag dialog gets the same onSaveOrDelete callback as its "onCreate" parameter,
      // so a created IssueTag expands and refreshes "tsb". Unlike the other children, it is given
      // no allowRegularUiUpdate.
      childTemplateParameters.put("onCreate", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CreateTagDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CreateTagDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ct");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      // The cn attribute carries the ref path of "countIssuesTicker", the same name the tick
      // handler and the timer use when they look up their widget. The id is the checked full
      // labeled input name, HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("countIssuesTicker"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("countIssuesTicker")})));
      builderContext.append("\"");
      builderContext.append(" interval=\"");
      // The interval attribute is the integer 5000 rendered by the typeConvertManager bean and
      // then escaped. The hidden class keeps the span out of sight.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(5000))));
      builderContext.append("\"");

      builderContext.append(" class=\"hidden\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      // Appending an empty string adds only an indent and a line break, so the output ends with a
      // blank line.
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }

  
  /**
   * Builds the same five-child tree as renderTemplate without emitting markup. Here no ref names
   * are set, the child is attached to currentTemplateComponent directly inside the non-null
   * branch, and a detached child is made with the constructor that takes only parameters. Any
   * child or parameter change must be made in both methods.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // This uses the same hideProjects test as rendering, so "psb" is absent from this tree
      // whenever it is absent from the output.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideProjects"))) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        TemplateComponent childTemplateComponent;
        childTemplateParameters.put("counts", counts);
        childTemplateParameters.put("wfSettings", projectsSettings);
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        childTemplateParameters.put("folderAction", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFolderAction());
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "psb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // The reuse test is written the other way round from renderTemplate but has the same
          // result: an existing child only gets new parameters.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
        }
        // The recursion continues through buildComponentTree rather than buildTemplateComponent,
        // so the children build their own subtrees without rendering.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }


    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      childTemplateParameters.put("counts", counts);
      childTemplateParameters.put("wfSettings", tagsSettings);
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      childTemplateParameters.put("folderAction", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFolderAction());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      // The tag list again gets canCreateTag, matching what renderTemplate passes.
      childTemplateParameters.put("canCreateTag", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateTag);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "tsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }


    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      childTemplateParameters.put("counts", counts);
      childTemplateParameters.put("wfSettings", savedSearchSettings);
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      childTemplateParameters.put("folderAction", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFolderAction());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sqsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }


    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      // This passes the same dialog parameters as renderTemplate, so both passes hand the dialogs
      // identical callbacks.
      childTemplateParameters.put("onSaveOrDelete", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }


    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent childTemplateComponent;
      childTemplateParameters.put("onCreate", ((Searches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CreateTagDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CreateTagDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }


  }

  /**
   * Returns a callback that takes a folder entity and a flag. When the flag is true, it opens the
   * "ewfd" dialog with the folder cast to WatchFolder. It then refreshes one list chosen by type:
   * IssueTag refreshes "tsb", Project refreshes "psb" and SavedQuery refreshes "sqsb". The refresh
   * is queued as a command response on that list, and a folder of any other type causes no
   * refresh.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onFolderAction() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(final Entity issueFolder, final Boolean showEditDlg) {
        // showEditDlg is unboxed, so callers must pass a non-null flag. The dialog opens before
        // any list refresh.
        if (showEditDlg) {
          ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("ewfd")).showDlg(DnqUtils.cast(issueFolder, "WatchFolder"));
        }
        // The types are tested in this order, so an entity matching more than one type triggers
        // only the first matching refresh.
        if (DnqUtils._instanceOf(issueFolder, "IssueTag")) {
          Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb"))));
        } else if (DnqUtils._instanceOf(issueFolder, "Project")) {
          Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("psb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("psb"))));
        } else if (DnqUtils._instanceOf(issueFolder, "SavedQuery")) {
          Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb"))));
        }
      }
    };
  }

  /**
   * Returns the callback used by both dialogs. An IssueTag targets the tag list "tsb", and every
   * other folder, including a Project, targets the saved-search list "sqsb". The target's
   * wfSettings is marked expanded, its counts and content are refreshed, and the folder is then
   * passed on to this component's own "onWatchFolderSaveOrDelete" parameter, which the parent must
   * supply.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSaveOrDelete() {
    // Capturing this in a final local gives the anonymous callback the outer instance. It is
    // equivalent to Searches_HtmlTemplateComponent.this.
    final Searches_HtmlTemplateComponent component = this;
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(final Entity folder) {
        boolean isTag = DnqUtils._instanceOf(folder, "IssueTag");
        // Example: saving a SavedQuery gives isTag false and selects "sqsb", while creating an
        // IssueTag gives isTag true and selects "tsb".
        WatchFoldersSideBar_HtmlTemplateComponent targetTemplate = ((isTag) ? ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(component).get("tsb")) : ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(component).get("sqsb")));
        ((IssueFolderSidebarSettings) targetTemplate.getTemplateParameters().get("wfSettings")).setExpanded(true);
        // The expanded flag is set before the refresh, so the refreshed list is shown open. The
        // parent callback is called through a raw function type with the same folder entity.
        targetTemplate.refreshCountsAndContent();
        ((_FunctionTypes._void_P1_E0) component.getTemplateParameters().get("onWatchFolderSaveOrDelete")).invoke(folder);
      }
    };
  }

  /**
   * Null-tolerant static accessor: it returns the instance's counts, or null when the instance is
   * null.
   */
  public static FolderCounts get$Counts(Searches_HtmlTemplateComponent instance) {
    return ((instance != null ? instance.counts : null));
  }

  /**
   * Null-tolerant static setter. For example, set$Counts(null, c) stores nothing and returns null,
   * while set$Counts(x, c) stores c in x and returns c.
   */
  public static FolderCounts set$Counts(Searches_HtmlTemplateComponent instance, FolderCounts value) {
    if (instance != null) {
      instance.counts = value;
      return value;
    }
    return null;
  }
}
