/*
 * Renders a two-item button list: a submit link and a discard link, both with href
 * javascript:void(0), so clicking them never navigates. The submit label comes from the
 * "submitLabel" template parameter, or from the localized "Buttons.submit" message when that
 * parameter is null or empty. The discard link shows the localized "Buttons.cancel" text.
 * renderTemplate writes all HTML through the TBuilderContext, and every increaseIndent is matched
 * by a decreaseIndent so nesting stays balanced. The constructors only forward controller, parent,
 * input name and parameters to TemplateComponent, using "Buttons" as the name when none is given.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Buttons_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes null for whichever of controller or parent it does not take, so the
   * component is attached either under a parent template or directly to a controller.
   */
  public Buttons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String pInputName, Map<String, Object> pTemplateParameters) {
    super(null, parentTemplateComponent, pInputName, pTemplateParameters);
  }

  public Buttons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String pInputName) {
    super(null, parentTemplateComponent, pInputName);
  }

  public Buttons_HtmlTemplateComponent(TemplateActionController pController, final String pInputName, Map<String, Object> pTemplateParameters) {
    super(pController, null, pInputName, pTemplateParameters);
  }

  public Buttons_HtmlTemplateComponent(TemplateActionController pController, TemplateComponent parentTemplateComponent, final String pInputName, Map<String, Object> pTemplateParameters) {
    super(pController, parentTemplateComponent, pInputName, pTemplateParameters);
  }

  /**
   * With no input name given, the component registers under the fixed name "Buttons".
   */
  public Buttons_HtmlTemplateComponent(Map<String, Object> pTemplateParameters) {
    super(null, null, "Buttons", pTemplateParameters);
  }

  public Buttons_HtmlTemplateComponent() {
    super(null, null, "Buttons");
  }

  /**
   * Output is ul > li > a, written twice, one block per link; the parameter map argument is
   * unused, since the label is read through getTemplateParameters instead.
   */
  protected void renderTemplate(Map<String, Object> __params__, final TBuilderContext pTBuilderContext) {
    pTBuilderContext.appendIndent();
    pTBuilderContext.append("<ul class=\"buttons\">");
    pTBuilderContext.appendNewLine();
    pTBuilderContext.increaseIndent();

    pTBuilderContext.appendIndent();
    pTBuilderContext.append("<li>");
    pTBuilderContext.appendNewLine();
    pTBuilderContext.increaseIndent();


    pTBuilderContext.appendIndent();
    pTBuilderContext.append("<a");
    pTBuilderContext.append(" cn=\"");
    // The cn attribute carries the ref path for "submitLink", and the id below is built from the
    // same name, so both identify one input.
    pTBuilderContext.append(pTBuilderContext.getCurrentTemplateComponent().getRefPath("submitLink"));
    pTBuilderContext.append("\"");
    // Extra template parameter attributes are added after cn and before id, inside the still-open
    // a tag.
    HtmlComponentUtil.addTemplateParamAttributes(pTBuilderContext);
    pTBuilderContext.append(" id=\"");
    // The id comes from checkId applied to the full labeled input name, then HTML-escaped before
    // it goes into the double-quoted attribute.
    pTBuilderContext.append(HtmlStringUtil.html(pTBuilderContext.checkId("id", new Object[]{pTBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitLink")}))
    );
    pTBuilderContext.append("\"");
    pTBuilderContext.append(" class=\"submit-btn\"");
    pTBuilderContext.append(" href=\"javascript:void(0)\">");
    // The cast assumes the current template component is this Buttons component, because
    // getSubmitLabel is private to it; the label is escaped since it may come from a
    // caller-supplied parameter.
    pTBuilderContext.append(HtmlStringUtil.html(( (Buttons_HtmlTemplateComponent) pTBuilderContext.getCurrentTemplateComponent() ).getSubmitLabel())
    );
    pTBuilderContext.append("</a>");
    pTBuilderContext.appendNewLine();
    // Steps back to the li level before closing it; the next increaseIndent opens the second li.
    pTBuilderContext.decreaseIndent();

    pTBuilderContext.appendIndent();
    pTBuilderContext.append("</li>");
    pTBuilderContext.appendNewLine();


    pTBuilderContext.appendIndent();
    pTBuilderContext.append("<li>");
    pTBuilderContext.appendNewLine();
    pTBuilderContext.increaseIndent();


    pTBuilderContext.appendIndent();
    pTBuilderContext.append("<a");
    pTBuilderContext.append(" cn=\"");
    pTBuilderContext.append(pTBuilderContext.getCurrentTemplateComponent().getRefPath("discardLink"));
    pTBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(pTBuilderContext);
    pTBuilderContext.append(" id=\"");
    pTBuilderContext.append(HtmlStringUtil.html(pTBuilderContext.checkId("id", new Object[]{pTBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("discardLink")}))
    );
    pTBuilderContext.append("\"");
    pTBuilderContext.append(" class=\"discardButton\"");
    pTBuilderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Buttons.cancel", pTBuilderContext, new Object[0]);
    pTBuilderContext.append("</a>");
    pTBuilderContext.appendNewLine();
    pTBuilderContext.decreaseIndent();

    pTBuilderContext.appendIndent();
    pTBuilderContext.append("</li>");
    pTBuilderContext.appendNewLine();


    // Undoes the increaseIndent made right after the opening ul, so the closing ul lines up with
    // it.
    pTBuilderContext.decreaseIndent();

    pTBuilderContext.appendIndent();
    pTBuilderContext.append("</ul>");
    pTBuilderContext.appendNewLine();
  }

  /**
   * Example: submitLabel "Save" gives "Save", while a missing or "" submitLabel gives the
   * localized "Buttons.submit" message.
   */
  private String getSubmitLabel() {
    return isNotEmpty_fakb4t_a0a0a1((String) getTemplateParameters().get("submitLabel")) ? (String) getTemplateParameters().get("submitLabel") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Buttons.submit", new Object[0]);
  }

  /**
   * Only null and the zero-length string count as empty; a value of a single space returns true.
   */
  public static boolean isNotEmpty_fakb4t_a0a0a1(String str) {
    return str != null && str.length() > 0;
  }
}
