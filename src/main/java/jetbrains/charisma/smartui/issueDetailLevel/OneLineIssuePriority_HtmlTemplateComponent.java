/*
 * Renders an issue's value of one custom field as a single-letter span for the one-line list row.
 * renderTemplate picks the element id and lets tryRenderHidden end the call early. It then reads
 * the 'field' and 'issue' template parameters and follows the field to its prototype. The
 * prototype supplies the issue's value, and the project field's renderer turns that value into its
 * FULL presentation. The span's text is the first character of that presentation, and its title is
 * the field name followed by the whole presentation. The constructors only forward controller,
 * parent, name and parameters to TemplateComponent, with OneLineIssuePriority as the default name.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The priority of an issue in the one-line view of the list: the first letter of the value, the field and the whole
 * value as its title; nothing without the field. Parameters: issue, field (the project's priority field, if shown).
 */
public class OneLineIssuePriority_HtmlTemplateComponent extends TemplateComponent {
  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OneLineIssuePriority", templateParameters);
  }

  public OneLineIssuePriority_HtmlTemplateComponent() {
    super(null, null, "OneLineIssuePriority");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the 'id' parameter, and this component's labeled input name for
    // 'priority' is passed as the second argument. The same id goes to setRefreshElementId and
    // into the span's id attribute, so the two always agree.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("priority"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    Entity field = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field");
    // Without a 'field' parameter the method returns before any output, so not even an empty span
    // is written.
    if (field == null) {
      return;
    }
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), prototype);
    // The value is read through the prototype but rendered through the project field's renderer at
    // the FULL detail level, which is the text that the title shows whole.
    String presentation = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(value, DetalizationLevel.FULL);
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"priority-one-line\" title=\"");
    builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype) + ": " + presentation));
    builderContext.append("\">");
    // Only the first character is shown: a presentation 'Critical' gives the text 'C', while the
    // title reads the field name, ': ' and 'Critical'. A null or empty presentation gives empty
    // text.
    builderContext.append(HtmlStringUtil.html(presentation == null || presentation.length() == 0 ? "" : presentation.substring(0, 1)));
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
