/*
 * Renders a sort-settings panel as an HTML ordered list and handles clicks that edit the sort
 * order held in the template parameter "sortProperties". Each click handler registered in
 * initEventHandlers changes that shared list or the customOrderRemoved flag, then queues a refresh
 * of this component, so renderTemplate redraws the panel from the updated state. renderTemplate
 * emits up to four groups of rows in a fixed order: an optional custom-order row, one row per
 * current sort property, an optional row for restoring the custom order, and one row per featured
 * sortable field not already sorted. onEnter defaults "hasCustomOrder" to false, and the handlers
 * and renderTemplate read that value as a primitive boolean.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.keyword.FieldPoolUtil;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects the template parameters "sortProperties" (a mutable List of FieldSort that the handlers
 * edit in place), "hasCustomOrder" (a Boolean) and "contextProjects" (an Iterable passed to
 * FieldPoolUtil when listing fields that can be added).
 */
public class SortPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Per-instance view state kept outside the template parameters. When true, the custom-order row
   * is hidden and a row offering to put it back is shown instead. It is never copied into
   * "hasCustomOrder", which the handlers only read.
   */
  private boolean customOrderRemoved;

  public SortPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SortPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SortPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SortPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SortPanel" with no action controller and no parent component.
   */
  public SortPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SortPanel", templateParameters);
  }

  /**
   * Same fixed template name as the constructor above, but with no template parameters.
   */
  public SortPanel_HtmlTemplateComponent() {
    super(null, null, "SortPanel");
  }

  /**
   * Every handler is bound to the "click" event of a named widget. The same names appear in the cn
   * attributes that renderTemplate writes on links. Handlers that act on one field read it as
   * parameter 0, which renderTemplate writes into the link's p0 attribute via TypeConvertManager.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("unsortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Without a field parameter the list is left as is, but the flag below is still updated
        // and the panel still refreshes.
        if (HtmlComponentUtil.getParameter(0, IField.class) != null) {
          // Replaces the whole sort with this single field and a null direction. For example,
          // [Priority, State] becomes [Type] after clicking Type.
          ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).clear();
          ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).addElement(new FieldSort((IField) HtmlComponentUtil.getParameter(0, IField.class), null));
        }
        // Choosing a plain field sort hides an existing custom order. If "hasCustomOrder" is true,
        // the flag becomes true and the restore row appears on refresh. If it is false, the flag
        // stays false.
        customOrderRemoved = (Boolean) getTemplateParameters().get("hasCustomOrder");
        // Every handler ends with this refresh, which re-runs renderTemplate for the element id
        // set there. Without it, the changed list or flag would not show.
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Does the same as the unsortedLink handler. It is wired to the label of a field already in
    // the sort, while unsortedLink is wired to the label of a featured field not yet in it.
    addEventHandler(new TemplateEventHandler(getWidget("sortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, IField.class) != null) {
          ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).clear();
          ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).addElement(new FieldSort((IField) HtmlComponentUtil.getParameter(0, IField.class), null));
        }
        customOrderRemoved = (Boolean) getTemplateParameters().get("hasCustomOrder");
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Appends the field as an extra sort key after the existing ones and leaves customOrderRemoved
    // alone. The handler does not check for duplicates; renderTemplate only offers add links for
    // fields missing from the list.
    addEventHandler(new TemplateEventHandler(getWidget("add").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, IField.class) != null) {
          ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).addElement(new FieldSort((IField) HtmlComponentUtil.getParameter(0, IField.class), null));
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Drops the clicked field from the sort without touching the custom-order flag.
    addEventHandler(new TemplateEventHandler(getWidget("remove").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.getParameter(0, IField.class) != null) {
          // Removes through the iterator so the list can shrink during the loop without a
          // ConcurrentModificationException. Every entry whose field equals the parameter is
          // removed, so repeated entries all go.
          for (Iterator<FieldSort> i = ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).iterator(); i.hasNext(); ) {
            FieldSort sortProperty = i.next();
            if (sortProperty.getField().equals(HtmlComponentUtil.getParameter(0, IField.class))) {
              i.remove();
            }
          }
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Changes only the flag; the sort list is kept. The next render hides the custom-order row and
    // shows the restore row after the sort rows.
    addEventHandler(new TemplateEventHandler(getWidget("removeCustomOrder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        customOrderRemoved = true;
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Changes only the flag; any field sorts added meanwhile stay. The custom-order row then
    // renders above them again when "hasCustomOrder" is true.
    addEventHandler(new TemplateEventHandler(getWidget("addCustomOrder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        customOrderRemoved = false;
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Clicked from the custom-order row, which only renders while the flag is false. It clears
    // every field sort and leaves the flag as is, so only the custom-order row stays active. For
    // example, a list of [Priority] with a visible custom order becomes [].
    addEventHandler(new TemplateEventHandler(getWidget("customOrderSorted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).clear();
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    // Clicked from the restore row, which renders while the flag is true. Clearing the list and
    // resetting the flag puts the panel back to the custom order alone.
    addEventHandler(new TemplateEventHandler(getWidget("customOrderUnsorted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ListSequence.fromList(((List<FieldSort>) getTemplateParameters().get("sortProperties"))).clear();
        customOrderRemoved = false;
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Fills in only a missing value; a "hasCustomOrder" already supplied by the caller is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hasCustomOrder") == null) {
      getTemplateParameters().put("hasCustomOrder", false);
    }
  }

  /**
   * Writes the panel markup into builderContext. The indentation calls only shape the output text,
   * but every increaseIndent is paired with a decreaseIndent so the closing tags line up.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter if given, otherwise from the full labeled input
    // name of "sortPanel".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"));
    // Registers the id that refresh responses replace, so it must be set before the early return
    // below.
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, no markup is written here.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of the named element. Clickable links below use the
    // same pattern with the widget names bound in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel cf-settings-list\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<ol");
    builderContext.append(" class=\"settings-sort\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Shown only while the edited view has a custom order and it has not been hidden by the flag.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasCustomOrder") && !customOrderRemoved) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortPanel.{Custom order}_More_info_{here}_{2}_removeCustomOrder", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customOrderSorted"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customOrderSorted"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortPanel.Custom_order_1", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortPanel.here_1", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      });
      // Close button bound to removeCustomOrder, which hides the custom order but keeps the field
      // sorts.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeCustomOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeCustomOrder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"settings-sort__control settings-sort__control_remove\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_close\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

    }


    // One active row per current sort key, in list order. Each row has a remove button and a label
    // that replaces the whole sort with this field.
    for (final FieldSort sortField : ((List<FieldSort>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties"))) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The field is turned into a string by TypeConvertManager and HTML-escaped. The handlers
      // read it back as parameter 0.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField.getField())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Passing the field to checkId gives each row's element a distinct id, although all rows
      // share the widget name "remove".
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), sortField.getField())));
      builderContext.append("\"");
      builderContext.append(" class=\"settings-sort__control settings-sort__control_remove\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_close\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortedLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField.getField())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortedLink"), sortField.getField())));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SortPanel.Sort_by_{sortProperty}", builderContext, HtmlStringUtil.html(sortField.getField().getSortName()))));
      builderContext.append("\"");
      builderContext.append(" class=\"settings-sort__label\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The label shows the field's sort name followed by its direction string, so sorted rows
      // differ from the unsorted rows further down.
      builderContext.append(HtmlStringUtil.html(sortField.getField().getSortName() + sortField.getSortDirectionString()));
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

    }


    // Restore row, shown whenever the flag is set and placed after the current sort rows.
    if (customOrderRemoved) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortPanel.{Custom order}_More_info_{here}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customOrderUnsorted"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customOrderUnsorted"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortPanel.Custom_order_2", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortPanel.here_2", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      });
      // Plus button bound to addCustomOrder, which resets the flag but keeps the field sorts.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomOrder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"settings-sort__control\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_add\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

    }


    // Lists the featured fields for the current user and "contextProjects" filtered by
    // AliasFlag.SORT, minus the fields already in "sortProperties", without repeats. For example,
    // featured [Priority, State, Type] with sortProperties [State] renders rows for Priority and
    // Type.
    for (final IField sortField : Sequence.fromIterable(FieldPoolUtil.getFeaturedFields(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("contextProjects"), AliasFlag.SORT)).subtract(ListSequence.fromList(((List<FieldSort>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties"))).select(new ISelector<FieldSort, IField>() {
      public IField select(FieldSort it) {
        return it.getField();
      }
    })).distinct()) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Plus button bound to add: appends this field after the existing sort keys.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("add"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("add"), sortField)));
      builderContext.append("\"");
      builderContext.append(" class=\"settings-sort__control settings-sort__control_add\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_add\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      // Label bound to unsortedLink: replaces the whole sort with this field and hides an existing
      // custom order.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unsortedLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unsortedLink"), sortField)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SortPanel.Sort_by_{sortField}", builderContext, HtmlStringUtil.html(sortField.getSortName()))));
      builderContext.append("\"");
      builderContext.append(" class=\"settings-sort__label\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // Only the sort name is shown here, with no direction string, because these fields are not
      // part of the sort.
      builderContext.append(HtmlStringUtil.html(sortField.getSortName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

    }


    // Unwinds the three indent levels opened for the outer div, the content div and the list.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ol>");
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
   * Static read access to the flag; it reports false when no instance is given.
   */
  public static boolean get$CustomOrderRemoved(SortPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.customOrderRemoved;
    }
    return false;
  }

  /**
   * Static write access to the flag. It returns the value stored, or false when the instance is
   * null and nothing is stored.
   */
  public static boolean set$CustomOrderRemoved(SortPanel_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.customOrderRemoved = value;
      return value;
    }
    return false;
  }
}
