/*
 * Renders one custom field of an issue as a name span and a value span inside an outer property
 * span. renderTemplate picks the element id and stops if tryRenderHidden handles the call. It then
 * takes the project field from the 'cf' parameter and follows it to its prototype. The prototype
 * supplies the issue's value, and the project field's value renderer turns it into text at the
 * FULL level. Both the field name and the value text are HTML-escaped before they are appended.
 * The constructors forward to TemplateComponent, with CustomFieldValue as the default template
 * name.
 */
package jetbrains.charisma.smartui.issueProperties;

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
 * A custom field of an issue in the issue list's properties: its name and value (values are changed by commands).
 * The field editor of every field (bean customFieldValueEditor). Parameters: issue, cf (the project's field).
 */
public class CustomFieldValue_HtmlTemplateComponent extends TemplateComponent {
  public CustomFieldValue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldValue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomFieldValue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldValue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldValue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldValue", templateParameters);
  }

  public CustomFieldValue_HtmlTemplateComponent() {
    super(null, null, "CustomFieldValue");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the 'id' parameter, with the labeled input name 'property' passed as the
    // second argument. It serves both as the refresh element id and as the outer span's id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("property"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The 'cf' parameter is used without a null check, so every caller must pass a project field.
    Entity field = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf");
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    // The prototype supplies both the raw value for the 'issue' parameter and, further down, the
    // field name. The text of the value comes from the project field's renderer instead.
    Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), prototype);
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"property\">");
    builderContext.append("<span class=\"property__name\">");
    builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
    builderContext.append("</span> <span class=\"property__value\">");
    builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(value, DetalizationLevel.FULL)));
    // Closes the value span first and then the outer property span that carries the id.
    builderContext.append("</span></span>");
    builderContext.appendNewLine();
  }
}
