/*
 * Renders an attachment preview panel: an outer div holding a child template whose name comes from
 * the "template" parameter, followed by an author line. The before-render handler first records
 * whether the attachment in parameter "a" has any permitted group or user. renderTemplate then
 * reads that flag inside the localized author message to decide whether to add a visibility
 * paragraph. doBuildComponentTree creates or reuses the same "ptp" child without writing any HTML.
 * Both "a" and "template" must be present among the template parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Preview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler and read while rendering the author line. It is true when the
   * attachment has at least one permitted group or permitted user.
   */
  private boolean hasVisibilitySettings;

  public Preview_HtmlTemplateComponent(final TemplateComponent pParentTemplateComponent, String pTemplateName, final Map<String, Object> pParameters) {
    super(null, pParentTemplateComponent, pTemplateName, pParameters);
  }

  public Preview_HtmlTemplateComponent(final TemplateComponent pParentTemplateComponent, String pTemplateName) {
    super(null, pParentTemplateComponent, pTemplateName);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController pCardController, String pTemplateName, final Map<String, Object> pParameters) {
    super(pCardController, null, pTemplateName, pParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController pCardController, final TemplateComponent pParentTemplateComponent, String pTemplateName, final Map<String, Object> pParameters) {
    super(pCardController, pParentTemplateComponent, pTemplateName, pParameters);
  }

  /**
   * With no template name given, the component uses the default "Preview".
   */
  public Preview_HtmlTemplateComponent(final Map<String, Object> pParameters) {
    super(null, null, "Preview", pParameters);
  }

  public Preview_HtmlTemplateComponent() {
    super(null, null, "Preview");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext context) {
        // getFirst returns null for an empty link, so the flag is true when either link has an
        // entry. For example, no groups and one permitted user gives true.
        Preview_HtmlTemplateComponent.this.hasVisibilitySettings = Preview_HtmlTemplateComponent.this.hasVisibilitySettings = !EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getToMany((Entity)Preview_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "permittedGroup")), null) || !EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getToMany((Entity)Preview_HtmlTemplateComponent.this.getTemplateParameters().get("a"), "permittedUser")), null);
      }
    };
  }
  protected void renderTemplate(Map<String, Object> pStubParams, TBuilderContext context) {
    // The element id is derived from the labeled input name "previewPanel". It is also registered
    // as the refresh id, so this panel can be re-rendered by itself.
    final String refID = (String)ParameterUtil.getParameterString("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")});
    this.setRefreshElementId(refID);
    // When tryRenderHidden has already produced the output for this id, nothing else is written.
    if (this.tryRenderHidden(pStubParams, context, refID))
      return;

    {
      context.appendIndent();
      ;
      context.append("<div");
      context.append(" cn=\"");
      context.append(context.getCurrentTemplateComponent().getRefPath("previewPanel"));
      context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(context);
      context.append(" id=\"");
      context.append(HtmlStringUtil.html((String) context.checkId("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")})));
      context.append("\"");
      ;
      context.append(">");
      context.appendNewLine();
      context.increaseIndent();
    }
    {
      {
        final Map<String, Object> params = TemplateComponent.newParamsMap();
        // The child template receives the attachment under the key "file", not "a".
        params.put("file", (Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("a"));
        params.put("template", ((AttachmentPreviewTemplate)context.getCurrentTemplateComponent().getTemplateParameters().get("template")));
        TemplateComponent tc = context.getCurrentTemplateComponent();
        // The child's template name is read from the AttachmentPreviewTemplate. A null "template"
        // parameter would throw a NullPointerException here.
        String templateName = ((AttachmentPreviewTemplate)context.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
        if (tc != null) {
          String refName = "ptp";
          // The child rendered last time under ref name "ptp" is reused, so only its parameters
          // are replaced and its component state carries over.
          tc = context.getOldChildTemplateComponent(refName);
          if (tc == null) {
            tc = TemplateComponent.create(templateName, context.getCurrentTemplateComponent(), refName, params);
          } else {
            tc.setTemplateParameters(params);
          }
        } else {
          // With no current component, a standalone child is created and given the parameters
          // directly.
          tc = TemplateComponent.create(templateName);
          tc.setTemplateParameters(params);
        }
        // The chosen template's script dependencies are added before the child is built.
        LinkUtil.addDynamicTemplateScriptDependencies(context, templateName);
        tc.setRefName("ptp");
        TemplateComponent pc = context.getCurrentTemplateComponent();
        if (pc != null) {
          // The child is registered with the parent component, keyed by its template name.
          pc.addChildTemplateComponent(tc.getTemplateName(), tc);
        }
        TemplateComponent.buildTemplateComponent(tc, context);
      }
      ;
      {
        context.appendIndent();
        ;
        context.append("<div class=\"attach-author\">");
        context.appendNewLine();
        context.increaseIndent();
      }
      {
        context.appendIndent();
        ;
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Preview.Added_by_{user}{conditional__for_group__time}", context, new Object[]{HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("a")), "author"), "fullName", String.class, null)), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext context) {
            context.append("<br/>");
            // The visibility paragraph is written only when the before-render handler found
            // permitted groups or users.
            if (Preview_HtmlTemplateComponent.this.hasVisibilitySettings) {
              {
                context.append("<p");
                context.append(">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Preview.for_{0}", context, new Object[]{HtmlStringUtil.html((String)VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), AssociationSemantics.getToMany(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("a")), "permittedUser")))});
                context.append("</p>");
              }
            }
            context.append((String)"");
            // The "created" value falls back to 0 when absent, which prints as the epoch. It is
            // converted to the current user's time zone, formatted with the "humanDate" formatter
            // in the localizer's locale, and HTML-escaped.
            context.append(HtmlStringUtil.html((String)DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("a")), "created", 0), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
          }
        }});
      }
      ;
      {
        context.appendNewLine();
        context.decreaseIndent();
        context.appendIndent();
        context.append("</div>");
        context.appendNewLine();
      }
    }
    {
      // This closes the outer div opened above, undoing the indent increase made after its opening
      // tag.
      context.decreaseIndent();
      context.appendIndent();
      context.append("</div>");
      context.appendNewLine();
    }
  }

  /**
   * Builds the component tree without emitting HTML. It mirrors the child setup in renderTemplate
   * but skips the script dependencies and parent registration.
   */
  protected void doBuildComponentTree(Map<String, Object> pStubParams, TBuilderContext context) {
    {
      final Map<String, Object> params = TemplateComponent.newParamsMap();
      params.put("file", (Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("a"));
      params.put("template", ((AttachmentPreviewTemplate)context.getCurrentTemplateComponent().getTemplateParameters().get("template")));
      TemplateComponent tc = context.getCurrentTemplateComponent();
      String templateName = ((AttachmentPreviewTemplate)context.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
      if (tc != null) {
        String refName = "ptp";
        tc = context.getOldChildTemplateComponent(refName);
        if (tc == null) {
          tc = TemplateComponent.create(templateName, context.getCurrentTemplateComponent(), refName, params);
        } else {
          tc.setTemplateParameters(params);
        }
      } else {
        tc = TemplateComponent.create(templateName);
        tc.setTemplateParameters(params);
      }
      tc.setRefName("ptp");
      TemplateComponent.buildComponentTree(tc, context);
    }
  }
}
