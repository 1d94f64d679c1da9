/*
 * Renders a small "limited" span whose tooltip lists who may see an attachment, but only when the
 * attachment in the "attachment" template parameter has at least one permitted group or permitted
 * user; otherwise it writes nothing. A before-render handler sets the hasVisibilitySettings flag,
 * and renderTemplate only reads it, so the handler must run before rendering. The tooltip text
 * comes from the localized "Visible to {0}" message filled with the full visibility presentation
 * of both association lists.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler on each render; false leaves the output empty.
   */
  private boolean hasVisibilitySettings;

  public PermittedGroupIcon_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "PermittedGroupIcon", templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "PermittedGroupIcon");
  }

  /**
   * Registers the handler that computes the visibility flag ahead of renderTemplate.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // A to-many association counts as non-empty when its first element is not null; for
        // example, an attachment with no permitted groups but one permitted user still sets the
        // flag to true.
        PermittedGroupIcon_HtmlTemplateComponent.this.hasVisibilitySettings = !(EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("attachment")), "permittedGroup")), null)) || !(EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("attachment")), "permittedUser")), null));
      }
    };
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Attachments open to everyone produce no markup at all.
    if (hasVisibilitySettings) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The tooltip is built from both the permittedGroup and permittedUser associations, so it
      // names users as well as groups, and is HTML-escaped for the title attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PermittedGroupIcon.Visible_to_{0}", new Object[]{builderContext, HtmlStringUtil.html(VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment")), "permittedGroup"), AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment")), "permittedUser")))})));
      builderContext.append("\"");
      // The "limited" class carries the icon's look; the span body itself holds only whitespace.
      builderContext.append(" class=\"limited\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
