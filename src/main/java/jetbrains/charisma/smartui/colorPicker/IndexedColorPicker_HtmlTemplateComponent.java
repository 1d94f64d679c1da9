/*
 * Renders an HTML colour picker as a table inside an outer div, and feeds the clicked colour index
 * back through a callback. The first row holds a single "no colour" cell, and each later row holds
 * one cell per palette colour in that row. Every cell's div points at the "color" widget through
 * its cn attribute and carries that colour's index as parameter p0, which the click handler reads
 * back and passes to the optional "setter" template parameter. Rendering, the click handler and
 * update all share the template parameters "current", "setter", "cssClass" and "sampleLetter".
 * update replaces the selection and setter, then queues a reload and a refresh so the client
 * redraws the panel.
 */
package jetbrains.charisma.smartui.colorPicker;

import java.util.Map;

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IndexedColorPicker_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller, parent, template name and
   * parameter map they forward; any argument they omit is passed to the superclass as null.
   */
  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent supplying a name, the template name falls back to the fixed
   * "IndexedColorPicker".
   */
  public IndexedColorPicker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IndexedColorPicker", templateParameters);
  }

  public IndexedColorPicker_HtmlTemplateComponent() {
    super(null, null, "IndexedColorPicker");
  }

  @Override
  protected void initEventHandlers() {
    // Listens for the click event of the "color" widget, which every rendered cell names in its cn
    // attribute, so one handler serves all cells; parameter 0 is the p0 value of the clicked cell,
    // read as an int.
    this.addEventHandler(new TemplateEventHandler(getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The setter is optional, and without it a click does nothing. It is looked up at click
        // time, so a setter installed later by update applies to the clicks that follow.
        if (((_FunctionTypes._void_P1_E0) getTemplateParameters().get("setter")) != null) {
          ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("setter")).invoke(HtmlComponentUtil.getParameter(0, int.class));
        }
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh id is built from the "colorPickerPanel" prefix and the current index. "current"
    // must be set: a null value would fail when it is unboxed in the selection checks below.
    final String id = ParameterUtil.getParameterString("colorPickerPanel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, no markup is emitted here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=");
    builderContext.append("\"");
    // Uses the same prefix and index as the refresh id above, so this outer div is the element
    // that a refresh replaces.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("colorPickerPanel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    // cssClass is optional: a value of "wide" gives class "colorPicker wide", while null gives
    // just "colorPicker".
    builderContext.append(HtmlStringUtil.html("colorPicker" + (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? " " + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) : "")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<table class=\"colorsTable\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<td colspan=\"");
            builderContext.append(7);
            builderContext.append("\"");
            builderContext.append(" class=\"noColorTag ");
            // The no-colour cell is marked selected only when current is 0; otherwise the class
            // ends with a trailing space after noColorTag.
            builderContext.append(0 == ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) ? "selectedTag" : "");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=");
              builderContext.append("\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("color"));
              builderContext.append("\"");
              builderContext.append(" p0=");
              builderContext.append("\"");
              // p0 is the no-colour entry's index, turned into a string by the typeConvertManager
              // bean; the click handler converts it back to an int.
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(IndexedPallete.getNoColorValue().index)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=");
              builderContext.append("\"");
              // The element id varies with the index, so each cell's div gets its own id under the
              // labelled "color" name.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("color"), IndexedPallete.getNoColorValue().index)));
              builderContext.append("\"");
              builderContext.append(" class=");
              builderContext.append("\"");
              builderContext.append("noColorSample " + IndexedPallete.getNoColorValue().getCssClass());
              builderContext.append("\"");
              builderContext.append(">");
              // The no-colour cell shows localised text instead of the sample letter.
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IndexedColorPicker.no_color")));
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
            }
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
          }
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        // One table row is emitted per palette row index, and the colours within a row follow the
        // order returned by getSortedValuesForRow.
        for (int rowId : IndexedPallete.getRowIndexes()) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          for (IndexedPallete color : IndexedPallete.getSortedValuesForRow(rowId)) {
            {
              builderContext.appendIndent();
              builderContext.append("<td class=");
              builderContext.append("\"");
              // Only the cell whose index equals current gets selectedTag; every other cell gets
              // an empty class attribute.
              builderContext.append((color.index == (int) ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")) ? "selectedTag" : ""));
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<div");
                builderContext.append(" cn=");
                builderContext.append("\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("color"));
                builderContext.append("\"");
                builderContext.append(" p0=");
                builderContext.append("\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(color.index)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=");
                builderContext.append("\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("color"), color.index)));
                builderContext.append("\"");
                builderContext.append(" class=");
                builderContext.append("\"");
                builderContext.append(color.getCssClass());
                builderContext.append("\"");
                builderContext.append(">");
                // Each sample div shows the HTML-escaped sampleLetter parameter as its text, the
                // same for every colour.
                builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sampleLetter"))));
                builderContext.append("</div>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
              }
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          // Undoes the indent added when the row was opened, so the nesting stays balanced after
          // the inner loop.
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Both parameters are stored before the responses are queued, so the reloaded markup and any
   * later click see the new selection and setter. Because the outer div's id depends on current, a
   * changed selection also changes the refreshed element's id.
   */
  public void update(int current, _FunctionTypes._void_P1_E0<? super Integer> setter) {
    getTemplateParameters().put("current", current);
    getTemplateParameters().put("setter", setter);
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
