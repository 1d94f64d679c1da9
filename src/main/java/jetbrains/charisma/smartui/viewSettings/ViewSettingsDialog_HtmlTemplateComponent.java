/*
 * Renders and drives a modal dialog that edits either sort order or field visibility for an issue
 * list, depending on the SettingsType passed to showDlg. showDlg stores the callback, type and
 * filter data, then init derives the context projects from the filter before the dialog is
 * refreshed, loaded and made visible. Rendering emits the dialog HTML and embeds one child panel,
 * "sp" for sorting or "vp" for visibility. When no project is implied by the filter, it also emits
 * a project combobox that re-scopes that child. save writes visibility choices for the current
 * user, flushes the transient session, hides the dialog and reports the sort list to the callback,
 * while cancel reverts the session instead. getfilterProjectData feeds the combobox with
 * JavaScript that lists the readable projects.
 */
package jetbrains.charisma.smartui.viewSettings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ViewSettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback run by save with the sort list (or null for visibility) and the "custom order
   * removed" flag read from the "sp" panel; set only by showDlg, so save must not run before
   * showDlg.
   */
  private _FunctionTypes._void_P2_E0<? super Iterable<FieldSort>, ? super Boolean> onSave;
  /**
   * Chooses which child panel is built and rendered, the dialog title, the OK button label and
   * what save persists; compared against SettingsType.SORT and SettingsType.VISIBILITY throughout.
   */
  private SettingsType type;
  /**
   * Source of the sort list handed to the "sp" panel and of the folder and filter that init scans
   * for projects.
   */
  private FilterData filterData;
  /**
   * Forwarded unchanged as the "multiColumn" parameter of the "vp" panel in both rendering and
   * tree building.
   */
  private boolean multiColumn;
  /**
   * Projects implied by the current folder and filter, computed by init; when empty, the dialog
   * shows the project combobox, and either way the value is passed to the child panel as
   * "contextProjects".
   */
  private Iterable<Entity> contextProjects;

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name use "ViewSettingsDialog", and those without a
   * controller or parent pass null for the missing one.
   */
  public ViewSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewSettingsDialog", templateParameters);
  }

  public ViewSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "ViewSettingsDialog");
  }

  /**
   * Wires client events to this component: clicks on the two buttons, the combobox's change and
   * Load events, and two method-call events that reach save and cancel without a widget click.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveViewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ViewSettingsDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelViewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ViewSettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("filterProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The selected combobox value is converted to a project entity and wrapped as a
        // one-element sequence, so the child panel always receives an Iterable just like the set
        // built by init.
        Iterable<Entity> selectedProjects = QueryOperations.singleton((Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("filterProject")).getWidgetId(), Entity.class));
        // Only the child that is present for the current type is updated: its "contextProjects"
        // parameter is replaced and just that panel is refreshed, not the whole dialog.
        if (type == SettingsType.SORT) {
          ((SortPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("sp")).getTemplateParameters().put("contextProjects", selectedProjects);
          Widget.addCommandResponseSafe((SortPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("sp"), HtmlTemplate.refresh((SortPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("sp")));
        } else {
          ((VisibilityPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("vp")).getTemplateParameters().put("contextProjects", selectedProjects);
          Widget.addCommandResponseSafe((VisibilityPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("vp"), HtmlTemplate.refresh((VisibilityPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("vp")));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("filterProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The combobox asks for its options through this event, and the reply is JavaScript that
        // the client evaluates (see getfilterProjectData).
        String data = getfilterProjectData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Lets client code call save directly through the event path "methodCall_save", with the same
    // effect as clicking the save button.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        ViewSettingsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        ViewSettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter when given, otherwise from the labeled input
    // name "viewSettingsDlg"; it is registered as the refresh target before any early return so a
    // later refresh replaces this exact element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettingsDlg"));
    setRefreshElementId(id);
    // When the framework renders the component hidden, nothing below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewSettingsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel propertyVisibility jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Tool strip holding an empty focusable anchor and the close link whose tooltip is localized.
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeViewSettingsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeViewSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewSettingsDialog.close", builderContext)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // Title text depends on the current type, so the dialog must be re-rendered after showDlg
    // changes it.
    builderContext.append(HtmlStringUtil.html(((ViewSettingsDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).type.getTitle()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The combobox appears only when init found no project in the folder or filter; otherwise the
    // child panel is already scoped to those projects and no choice is offered.
    if (QueryOperations.isEmpty(contextProjects)) {
      // Reads the posted combobox value as a project entity, defaulting to null, so the first
      // render with nothing posted shows the "All projects" label.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"))));
      builderContext.append("\"");
      // The selected entity's string form goes into both _valueId on the wrapper and valueId on
      // the input, keeping the client widget and the posted field in agreement.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\" nocircle=\"true\"><div class=\"inputWrapper\"><input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // The "empty" CSS class marks the input when no project is selected, matching the "All
      // projects" placeholder text.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Shows the localized "All projects" text for no selection, otherwise the project's "name"
      // property, falling back to IssueFolderImpl.getNullName() when the name is missing.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewSettingsDialog.All_Projects", builderContext) : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity project) {
          return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
      builderContext.appendNewLine();
    }
    // Exactly one child panel is built: "sp" for SORT, "vp" for every other type, so save's
    // lookups of "sp" and "vp" depend on which type was active at render time.
    if (((ViewSettingsDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).type == SettingsType.SORT) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // Copies the filter's sort entries into a fresh list of FieldSort only: castOrNull maps
      // other SortProperty kinds to null and the where clause drops them; e.g. [fieldSortA,
      // otherSort, fieldSortB] becomes [fieldSortA, fieldSortB]. save later reads this list back
      // from the panel's parameters as the result.
      childTemplateParameters.put("sortProperties", ListSequence.fromListWithValues(new ArrayList<FieldSort>(), Sequence.fromIterable(filterData.getSort()).<FieldSort>select(new ISelector<SortProperty, FieldSort>() {
        public FieldSort select(SortProperty it) {
          return castOrNull(it, FieldSort.class);
        }
      }).where(new IWhereFilter<FieldSort>() {
        public boolean accept(FieldSort it) {
          return it != null;
        }
      })));
      childTemplateParameters.put("contextProjects", contextProjects);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sp";
        // Reusing the previous child keeps the panel's state across re-renders; only its
        // parameters are replaced. A new panel is created the first time.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SortPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the panel is built with no controller, parent or name, just
        // the parameters.
        childTemplateComponent = new SortPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "sp" is the key that the combobox handler and save use to find this panel
      // among the children.
      childTemplateComponent.setRefName("sp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what makes
        // getChildrenTemplateComponents(this).get("sp") return it afterwards.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      // Visibility branch mirrors the sort branch but passes the multiColumn flag instead of a
      // sort list and registers the panel as "vp".
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("multiColumn", multiColumn);
      childTemplateParameters.put("contextProjects", contextProjects);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new VisibilityPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new VisibilityPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Bottom bar with the OK button, whose label depends on the type, and the Cancel button; their
    // widget names match the click handlers registered in initEventHandlers.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveViewSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveViewSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((ViewSettingsDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOkButtonLabel()));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelViewSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelViewSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child component tree as renderTemplate without emitting HTML, choosing "sp" or
   * "vp" by type with the same parameters; changes to one method's child parameters must be
   * repeated in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((ViewSettingsDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).type == SettingsType.SORT) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("sortProperties", ListSequence.fromListWithValues(new ArrayList<FieldSort>(), Sequence.fromIterable(filterData.getSort()).<FieldSort>select(new ISelector<SortProperty, FieldSort>() {
        public FieldSort select(SortProperty it) {
          return castOrNull(it, FieldSort.class);
        }
      }).where(new IWhereFilter<FieldSort>() {
        public boolean accept(FieldSort it) {
          return it != null;
        }
      })));
      childTemplateParameters.put("contextProjects", contextProjects);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sp";
        // Reuses an existing child with fresh parameters or creates one, then registers it with
        // the current component so handler lookups by name succeed.
        childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SortPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the panel is created with the parameters-only constructor and
        // is not registered anywhere.
        childTemplateComponent = new SortPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("multiColumn", multiColumn);
      childTemplateParameters.put("contextProjects", contextProjects);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vp";
        childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new VisibilityPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new VisibilityPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * The dialog of the page the component is in (the child "vsd" of the page's layout).
   */
  public static ViewSettingsDialog_HtmlTemplateComponent find(TemplateComponent component) {
    // Looks the dialog up among the children of the controller's root component under the name
    // "vsd", so it works from any component on the same page.
    return (ViewSettingsDialog_HtmlTemplateComponent) getChildrenTemplateComponents(component.findTemplateActionController().getRootTemplateComponent(false)).get("vsd");
  }

  public void showDlg(SettingsType type, FilterData filterData, _FunctionTypes._void_P2_E0<? super Iterable<FieldSort>, ? super Boolean> onSave) {
    // All three fields are set before init, because init reads filterData and rendering reads type
    // and onSave's counterpart in save.
    this.onSave = onSave;
    this.type = type;
    this.filterData = filterData;
    // Recomputes contextProjects from the new filter before the refresh, so the combobox
    // visibility and child scoping reflect this call.
    init();
    // Order matters: refresh re-renders the dialog with the new type and child, load initializes
    // it on the client, and only then is the dialog made visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")).getWidgetId(), true));
  }

  public void save() {
    // Only visibility settings are written here, field by field for the current user; sort edits
    // reach the caller through onSave instead.
    if (type == SettingsType.VISIBILITY) {
      final Entity user = IssueRequestDataHolder.get().getMe();
      Sequence.fromIterable(((VisibilityPanel_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("vp")).getFields()).visitAll(new IVisitor<IField>() {
        public void visit(IField it) {
          // Disabled fields are skipped and keep their current visibility; for the others, the
          // value of the "visibilityCheckbox1" widget parameterized by that field becomes the
          // field's visibility for the user.
          if (!(((VisibilityPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("vp")).isDisabled(it))) {
            it.setVisible(user, (Boolean) ControllerOperations.getLabeledInputValue(((VisibilityPanel_HtmlTemplateComponent) getChildrenTemplateComponents(ViewSettingsDialog_HtmlTemplateComponent.this).get("vp")).getWidget(ParameterUtil.getParameterString("visibilityCheckbox1", it)).getWidgetId(), Boolean.class));
          }
        }
      });
    }
    // Flushing persists the changes made in the transient session during this dialog, which cancel
    // would otherwise discard with revert.
    DnqUtils.getCurrentTransientSession().flush();
    // The dialog is hidden before the callback runs, so any responses the callback adds come after
    // the hide command.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")).getWidgetId(), false));
    ((_FunctionTypes._void_P2_E0) onSave).invoke(((type == SettingsType.SORT ? (List) ((SortPanel_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("sp")).getTemplateParameters().get("sortProperties") : null)), SortPanel_HtmlTemplateComponent.get$CustomOrderRemoved(((SortPanel_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("sp"))));
  }

  /**
   * Discards every uncommitted change in the transient session, unloads the dialog on the client
   * and hides it; onSave is not called.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")).getWidgetId(), false));
  }

  /**
   * Returns "Apply" for sorting and the general "Save" text for every other type, both localized.
   */
  public String getOkButtonLabel() {
    if (type == SettingsType.SORT) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewSettingsDialog.Apply");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save");
  }

  /**
   * Collects the projects the current view is scoped to into a HashSet, so a project named by both
   * the folder and the filter appears once.
   */
  private void init() {
    Set<Entity> projects = SetSequence.fromSet(new HashSet<Entity>());
    // The folder counts only when it is a Project entity; DnqUtils.as yields null for other folder
    // kinds, which the check below skips.
    Entity project = DnqUtils.as(filterData.getFolder(), "Project");
    if (!(EntityOperations.equals(project, null))) {
      SetSequence.fromSet(projects).addElement(project);
    }
    Set<IFieldValue> searchedValues = SetSequence.fromSet(new HashSet<IFieldValue>());
    ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).collectSearchedValues(filterData.getFilter(), (IField) ServiceLocator.getBean("predefinedFieldProject"), searchedValues);
    SetSequence.fromSet(projects).addSequence(SetSequence.fromSet(searchedValues).<Entity>select(new ISelector<IFieldValue, Entity>() {
      public Entity select(IFieldValue it) {
        // Each searched value is cast to a Project entity, and values that are not projects come
        // out null and are dropped by the where clause.
        return DnqUtils.as((Entity) it.getFieldValue(), "Project");
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    }));
    // An empty result here means the dialog renders the project combobox on the next render.
    contextProjects = projects;
  }

  /**
   * Produces JavaScript that fills the project combobox: it defines an array "a" of option objects
   * and passes it to the widget's update function on the client.
   */
  public String getfilterProjectData(String prefix, Integer skip) {
    // The options are the projects in which the current user has READ_ISSUE permission.
    final Iterable<Entity> records = ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.READ_ISSUE, false);
    boolean remote = false;
    int step = 20;
    // Mutable wrappers let the anonymous builder below update the size and range values declared
    // out here.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    // With from at 0 and to equal to the total size, the loop below emits every readable project,
    // not a page of them.
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewSettingsDialog.All_Projects", builderContext);
        // An "All projects" entry with an empty id and the "empty" style is placed first whenever
        // its localized text is non-empty; the first flag then makes the first project start with
        // a comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity project) {
            return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // Skips from.value records, then emits at most to.value of them as {text, id, empty:false}
        // objects; names and ids are escaped as JavaScript string literals.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for (; iter.hasNext() && count < to.value; ) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Project names use the same "name" lookup and null-name fallback as the combobox label
          // in renderTemplate.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The option id is the entity's string form from the type converter, the same kind of
          // value the combobox posts back and that the change handler converts into an entity.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain, the size is capped at the range end; otherwise the exact size is from
        // plus the emitted count, e.g. 0 + 3 = 3 for three readable projects.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The target is the global client object for this component's "filterProject" widget,
        // found by its widget id.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filterProject"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  // Returns the object cast to the given type, or null when it is not an instance of it.
  private static <T> T castOrNull(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
