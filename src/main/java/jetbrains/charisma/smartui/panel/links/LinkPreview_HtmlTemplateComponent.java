/*
 * Renders an HTML preview box for a linked issue: when the "hasAccess" parameter is true it shows
 * the issue id and summary as links followed by up to four custom field values, and otherwise a
 * localized no-permission message. Before rendering, a handler picks the custom fields, stores
 * them in fields and resets first, and renderTemplate then reads both, so the handler has to run
 * before each render. onEnter sets the "hasAccess" and "isIe7" flags to false when they are
 * absent, because renderTemplate unboxes them as Boolean. Custom field values are written as a
 * list of divs, or as cells of one table row when "isIe7" is true.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LinkPreview_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Custom fields shown in the preview, filled by the before-render handler: at most four, and
   * only those whose prototype the current user's search request reports as visible.
   */
  private Iterable<Entity> fields;
  /**
   * True until the first field div has been written in the non-IE7 branch, so only that div gets
   * the "noborder" class; reset to true before each render.
   */
  private boolean first;

  public LinkPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LinkPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "LinkPreview", and those without an action controller
   * or parent pass null for them to TemplateComponent.
   */
  public LinkPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(
      null, 
      null, 
      "LinkPreview", 
      templateParameters
    );
  }

  public LinkPreview_HtmlTemplateComponent() {
    super(
      null, 
      null, 
      "LinkPreview"
    );
  }

  protected void initEventHandlers() {
    // Recomputes fields on every render rather than once per instance, so the list follows the
    // current user's settings and the issue's current fields.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        first = true;
        // The visibility filter comes from the search request that the user profile service holds
        // for the current user.
        final UserSearchRequest request = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        // Keeps the issue's accessible custom fields whose "prototype" association is visible,
        // then takes at most 4 in their original order; for example, six accessible fields with
        // the second hidden yield the first, third, fourth and fifth.
        fields = QueryOperations.take(Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity) getTemplateParameters().get("issue")))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return request.isVisible(AssociationSemantics.getToOne(it, "prototype"));
          }
        }), 4);
      }
    };
  }

  /**
   * Missing flags would read as null, and the (Boolean) casts in renderTemplate would then throw a
   * NullPointerException when unboxed, so both default to false here.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hasAccess") == null) {
      getTemplateParameters().put("hasAccess", false);
    }
    if (getTemplateParameters().get("isIe7") == null) {
      getTemplateParameters().put("isIe7", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is built from the full labeled input name for "linkPreview" and the "key"
    // parameter, and it is also registered as the refresh element id.
    String id = ParameterUtil.getParameterString("id", new Object[]{
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linkPreview"),
      (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("key")
    });
    setRefreshElementId(id);
    
    // When tryRenderHidden returns true it has already handled this id, and nothing more is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
     // The cn attribute carries the ref path of "linkPreview", and p0 carries the "key" parameter
     // converted to a string by the type convert manager and HTML-escaped.
     builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linkPreview"));
     builderContext.append("\"");
     builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("key"))));
     builderContext.append("\"");
     
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
     builderContext.append(" id=\"");
    // The id attribute goes through checkId with the same two inputs that built the id above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linkPreview"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("key")})));
     builderContext.append("\"");
     builderContext.append(" class=\"dtbl\"");
     builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only users with access see the issue header and fields; the else branch writes just the
    // localized message inside the same outer div.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasAccess")) {
      builderContext.appendIndent();
      builderContext.append("<h2>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
       builderContext.append(" href=\"");
      // Both anchors point to the issue URL from getUrl(true, issue); the first shows the issue id
      // and the second the "summary" property, each HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(true, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
       builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("</a>&nbsp;&nbsp;<a");
       builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(true, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
       builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h2>");
      builderContext.appendNewLine();
      // The non-IE7 layout gives each field its own div inside div.properties, while the IE7
      // layout puts each field in a cell of a single table row.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7"))) {
        builderContext.appendIndent();
        builderContext.append("<div");
         builderContext.append(" class=\"properties\"");
         builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With an empty fields list the properties container is still written, just with no
        // children.
        for (final Entity cf : fields) {
          builderContext.appendIndent();
          builderContext.append("<div");
           builderContext.append(" class=\"attributes disabled ");
          // Casts the current component back to this class to reach the private getCssClass, which
          // adds a per-field CSS class for the issue.
          builderContext.append(((LinkPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCssClass(cf));
           builderContext.append(" ");
          // A trailing space was already written, so later fields end their class attribute with a
          // space and no "noborder".
          if (first) {
            builderContext.append("noborder");
          }
           builderContext.append("\"");
           builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The shown text is the custom field's value presentation for this issue, HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), cf)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          
          // Cleared after each field so that only the first div of this render carries "noborder".
          first = false;
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<table class=\"properties\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The IE7 loop neither reads nor clears first, so no cell gets "noborder".
        for (final Entity cf : fields) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"attributes\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div");
           builderContext.append(" class=\"attr-wrapper\"");
           builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div");
           builderContext.append(" class=\"attribute disabled ");
          builderContext.append(((LinkPreview_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCssClass(cf));
           builderContext.append("\"");
           builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), cf)));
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
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkPreview.You_have_no_permissions_to_view_this_issue", builderContext, new Object[]{
      });
    }
    // Closes the outer div opened before the access check, so it runs for both branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Delegates to the field's ProjectCustomFieldImpl, passing the "issue" template parameter, so it
   * relies on that parameter being set.
   */
  private String getCssClass(Entity cf) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getCssClass(((Entity) getTemplateParameters().get("issue")), cf);
  }
}
