/*
 * Renders the visibility control for one issue and handles its events: a label, the names of the
 * users and groups that may see the issue, and, for people who may update the issue, a combo box
 * for changing that set and a popup that shows the full list. Before each render, the
 * usersAndGroups field is rebuilt from the issue's permitted groups followed by its permitted
 * users. The combo's posted values are bound back into that same field. Its change event passes
 * the split selection to the issue and refreshes the component, and its Load event sends one page
 * of matching users and groups to the browser as JavaScript. renderTemplate writes the HTML and
 * creates the child components, while doBuildComponentTree creates the same children without
 * writing output, so the two must stay in step. onEnter supplies false defaults for the two
 * Boolean flags that rendering unboxes.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueDetailLevel.IssuePermittedGroupIcon_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Visibility_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Current selection of groups and users for the issue. The before-render handler rebuilds it
   * from the issue, the combo's value populator replaces it with the posted entities, and the
   * change handler, the combo data loader and the combo's bound value all read it.
   */
  private Iterable<Entity> usersAndGroups;

  /**
   * Constructors differ only in whether an action controller, a parent component or a parameter
   * map is supplied; missing pieces are passed to TemplateComponent as null.
   */
  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, the component registers under "Visibility".
   */
  public Visibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Visibility", templateParameters);
  }

  public Visibility_HtmlTemplateComponent() {
    super(null, null, "Visibility");
  }

  /**
   * Wires three handlers: one runs before rendering, one runs when the combo named
   * issueVisibilityCombo changes, and one runs when that combo asks for its option list through
   * its "Load" event.
   */
  protected void initEventHandlers() {
    // Rebuilds the selection from the issue on each render, so a render starts from what the issue
    // stores and not from an earlier posted value; groups come first in the concatenation, then
    // users.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Visibility_HtmlTemplateComponent.this.usersAndGroups = QueryOperations.concat(AssociationSemantics.getToMany(((Entity) Visibility_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "permittedGroup"), AssociationSemantics.getToMany(((Entity) Visibility_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "permittedUser"));
      }
    };
    // Change handler for the combo, which commits the selection currently held in usersAndGroups
    // to the issue.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueVisibilityCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Splits the mixed selection by entity type; for example, [groupA, user1, groupB] gives
        // groups [groupA, groupB] and users [user1].
        List<Entity> groups = new ArrayList<Entity>();
        List<Entity> users = new ArrayList<Entity>();
        for (Entity entity : Sequence.fromIterable(Visibility_HtmlTemplateComponent.this.usersAndGroups)) {
          // Only entities whose type is exactly "UserGroup" count as groups; every other type goes
          // into the users list.
          if ("UserGroup".equals(entity.getType())) {
            groups.add(entity);
          } else {
            users.add(entity);
          }
        }
        ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) Visibility_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).setPermitted(groups, users, ((Entity) Visibility_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        // Passing false means the popup is reopened only if the combo actually posted values; see
        // refreshAndInform.
        Visibility_HtmlTemplateComponent.this.refreshAndInform(false);
        ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription) ServiceLocator.getBean("fsiVisibilityManualUpdate")));
      }
    }));
    // The "Load" handler answers the combo's request for options with a JavaScript snippet that
    // the client evaluates.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueVisibilityCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "prefix" and "skip" event parameters may be absent; getissueVisibilityComboData
        // treats a null prefix as "" and a null skip as 0.
        String data = Visibility_HtmlTemplateComponent.this.getissueVisibilityComboData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        Visibility_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Gives readOnlyMode and allowRegularUiUpdate a value of false when the caller omitted them.
   * renderTemplate, doBuildComponentTree and getTitle cast these parameters to Boolean and unbox
   * them, which would throw on null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("readOnlyMode") == null) {
      this.getTemplateParameters().put("readOnlyMode", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the wrapper div with its label, then one of two bodies. In read-only mode it writes
   * just a bold group name. Otherwise it writes a clickable link with an icon and the group name,
   * the combo when the user may update the issue, and the popup with the full list.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper's element id becomes the refresh target, so HtmlTemplate.refresh in
    // refreshAndInform re-renders this whole block.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityWrapper")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, it has already handled output, and nothing else is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityWrapper")})));
    builderContext.append("\"");
    builderContext.append(" class=\"issuePermission ");
    // A missing cssClass parameter adds nothing after the fixed issuePermission class.
    builderContext.append((((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) : ""));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<label>");
      // Label text depends on allowRegularUiUpdate; false here means the short text may be used
      // (see getTitle).
      builderContext.append(HtmlStringUtil.html((((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTitle(false))));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Read-only mode shows the group name without an arrow and with full set to false, and it
      // writes no link, combo or popup.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode")) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"bold\">");
        {
          // Each child block follows the same steps: it reuses the previous child of that template
          // name with fresh parameters, or creates one, registers it under the current component,
          // and then builds it into the same output.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("hideArrow", true);
          childTemplateParameters.put("full", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VisibilityGroupName";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("VisibilityGroupName");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else {
        // With update access, the link is wrapped in a div whose onclick calls regMBC2; without
        // update access, the else branch writes the same link with no wrapper.
        if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Entity) ((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), Operation.UPDATE)) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"regCC\" onclick=\"");
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("return regMBC2(this, event);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent")})));
          builderContext.append("\"");
          // Draft issues give the link tabindex 14; other issues get no tabindex attribute.
          if (((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
            builderContext.append(" tabindex=\"");
            builderContext.append(HtmlStringUtil.html(Integer.valueOf(14)));
            builderContext.append("\"");
          }
          builderContext.append(" title=\"");
          // The tooltip is the localized "Visible to group" message filled with the full
          // presentation of the issue's permitted groups and users, HTML-escaped once inside and
          // again as an attribute value.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.Visible_to_group_{0}", new Object[]{builderContext, HtmlStringUtil.html(VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedUser")))})));
          builderContext.append("\"");
          builderContext.append(" class=\"action ");
          if (!(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Entity) ((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), Operation.UPDATE))) {
            builderContext.append("disabled");
          }
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // Icon child, which receives only the issue.
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "IssuePermittedGroupIcon";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("IssuePermittedGroupIcon");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendIndent();
          // Appends an empty string between the icon and the name, so only indentation and a line
          // break separate them.
          builderContext.append("");
          builderContext.appendNewLine();
          {
            // Group name inside the link is shown with its arrow (hideArrow false) and in short
            // form (full false).
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("hideArrow", false);
            childTemplateParameters.put("full", false);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "VisibilityGroupName";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("VisibilityGroupName");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent")})));
          builderContext.append("\"");
          if (((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
            builderContext.append(" tabindex=\"");
            builderContext.append(HtmlStringUtil.html(Integer.valueOf(14)));
            builderContext.append("\"");
          }
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.Visible_to_group_{0}", new Object[]{builderContext, HtmlStringUtil.html(VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedUser")))})));
          builderContext.append("\"");
          builderContext.append(" class=\"action ");
          if (!(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Entity) ((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), Operation.UPDATE))) {
            builderContext.append("disabled");
          }
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "IssuePermittedGroupIcon";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("IssuePermittedGroupIcon");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("hideArrow", false);
            childTemplateParameters.put("full", false);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "VisibilityGroupName";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("VisibilityGroupName");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        // The combo exists only for users who may update the issue.
        if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Entity) ((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), Operation.UPDATE)) {
          // Registers usersAndGroups as the bound value of the combo's input name. The populator
          // overwrites usersAndGroups with the posted entities, which is the list the change
          // handler later splits, and value_0 is the value to print into the markup.
          Iterable<Entity> value_0 = (Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).usersAndGroups, new ValuePopulator() {
            @SuppressWarnings(value = "unchecked")
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedValue = boundValue;
              ((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).usersAndGroups = (Iterable) typedValue.getParameterValues(Entity.class);
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo"), true), true);
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueVisibilityCombo"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo")})));
          builderContext.append("\"");
          builderContext.append(" class=\"combobox bind ");
          // With allowRegularUiUpdate true, the same extra class is written both into class and
          // into the customClass attribute; with false, both stay empty.
          if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
            builderContext.append("issuePermission__combo");
          }
          builderContext.append("\" customClass=\"");
          if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
            builderContext.append("issuePermission__combo");
          }
          builderContext.append("\" _valueId=\"");
          // _valueId carries the bound selection converted to text by TypeConverterUtil.
          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value_0)));
          // The combo is told to show the localized "type to find more" hint even when the list is
          // empty; its items are loaded later through the "Load" event.
          builderContext.append("\" showMoreOnEmpty=\"true\" showMore=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UI.Type_to_find_more_items", new Object[]{})));
          builderContext.append("\"></div>");
          builderContext.appendNewLine();
        }
        // Popup that refreshAndInform opens beside the visibilityContent link; it is written in
        // both the update and non-update branches, outside read-only mode.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPopup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPopup")})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel popupComponent filter-popup permissionPopup\"");
        builderContext.append(" style=\"text-align: left\"");
        builderContext.append(" lyt=\"");
        // lyt is written as the literal number 1.
        builderContext.append(1);
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Close control for the popup, rendered as a multiplication sign.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close")})));
        builderContext.append("\"");
        builderContext.append(" class=\"filter-popup-close\"");
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"filter-popup-arrow-border\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"filter-popup-arrow\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div style=\"margin-bottom: 3px\">");
        // getTitle(true) forces the long explanatory sentence, whatever allowRegularUiUpdate says.
        builderContext.append(HtmlStringUtil.html((((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTitle(true))));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        {
          // Inside the popup the group name is shown in full and without an arrow.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("hideArrow", true);
          childTemplateParameters.put("full", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VisibilityGroupName";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("VisibilityGroupName");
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
      }
    }
    // Closes the wrapper div opened at the top; the indentation increased after the wrapper is
    // decreased here, so the increases and decreases must stay balanced across all branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components that renderTemplate creates, in the same branches and with
   * the same parameters, but writes no HTML. A change to the children in one method needs the
   * matching change in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode")) {
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("hideArrow", true);
        childTemplateParameters.put("full", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "VisibilityGroupName";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // An existing child of this template name is reused with the new parameters instead of
          // being recreated.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is built standalone from its parameter map alone.
          childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      // Both branches create the same icon and group name children, because renderTemplate writes
      // the link in either case; only the wrapper div and the combo, which are not components,
      // depend on the access check.
      if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Entity) ((Visibility_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), Operation.UPDATE)) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "IssuePermittedGroupIcon";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("hideArrow", false);
          childTemplateParameters.put("full", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VisibilityGroupName";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      } else {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "IssuePermittedGroupIcon";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("hideArrow", false);
          childTemplateParameters.put("full", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VisibilityGroupName";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      {
        // The full-text group name used by the popup is created whether or not the user may update
        // the issue.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("hideArrow", true);
        childTemplateParameters.put("full", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "VisibilityGroupName";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * After an update, either refreshes this component or, when the current user can no longer
   * update the issue, reloads the whole window. The popup is reopened when the combo posted values
   * or when the caller passes true.
   */
  public void refreshAndInform(boolean permittedGroupChanged) {
    if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Entity) this.getTemplateParameters().get("issue")), Operation.UPDATE)) {
      // Queues a re-render of the element registered in renderTemplate by setRefreshElementId.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

      // A non-null value means the combo's input was part of this request, as happens when the
      // change handler runs.
      if (ControllerOperations.getLabeledInputValues(this.getWidget(ParameterUtil.getParameterString("issueVisibilityCombo")).getWidgetId(), Entity.class, true) != null ||
        permittedGroupChanged) {
        // Sends JavaScript that finds the visibilityPopup widget and calls show(false, anchor) on
        // it, using the visibilityContent widget as the second argument; both widget ids are
        // escaped as JavaScript string literals.
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("cr.findGlobal(\"");
                  builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibilityPopup"))));
                  builderContext.append("\", []).show(false, cr.findGlobal(\"");
                  builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibilityContent"))));
                  builderContext.append("\", []));");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
              }, false,
            this)
          )
        );
      }
    } else {
      // Without update rights, the page is reloaded instead of refreshing only this component.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.reloadWindow(this));
    }
  }

  /**
   * Returns the short localized "visible to" text only when allowRegularUiUpdate is true and the
   * full text is not forced; every other combination gives the long sentence. For example, the
   * label in renderTemplate (false) gets the short text under allowRegularUiUpdate, while the
   * popup (true) does not.
   */
  private String getTitle(boolean forceFullText) {
    if ((Boolean) this.getTemplateParameters().get("allowRegularUiUpdate") && !forceFullText) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.visible_to");
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.The_issue_is_visible_to_the_selected_user_group_only");
    }
  }

  /**
   * Builds the JavaScript answer to the combo's "Load" request: one page of options matching the
   * prefix, the ids currently checked, and a call to the combo's update with the page size and
   * whether more items remain.
   */
  public String getissueVisibilityComboData(final String prefix, Integer skip) {
    // The options come from the visibility options provider, which receives the current selection,
    // the issue and the prefix; a null prefix is passed as "".
    Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(final String it) {
        return ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getSortedGroupsAndUsersForVisibility(Visibility_HtmlTemplateComponent.this.usersAndGroups, ((Entity) Visibility_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), it);
      }
    }.invoke((prefix == null ? "" : prefix));
    boolean remote = true;
    // Page size. One more record than this is requested so the loop can tell whether a further
    // page exists.
    final int step = 25;

    // Mutable holders let the anonymous builder below write the item count and the completeness
    // flag.
    final Wrappers._int size = new Wrappers._int(0);
    final Wrappers._boolean exactSize = new Wrappers._boolean(true);

    // ContentBuilder runs this block against this component and returns the text that the block
    // appends.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var a = [");
              boolean first = true;
              // Each option's visible text comes from
              // VisibilityGroupsProvider.getElementPresentation.
              _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity it) {
                  return VisibilityGroupsProvider.getElementPresentation(it);
                }
              };
              int count = 0;
              // one extra record is fetched to tell whether the list is complete
              Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, (skip == null ? 0 : skip)), step + 1)).iterator();
              // Emits at most step items, even though up to step + 1 were taken. Example with 30
              // matches: skip 0 takes 26, emits 25 and leaves one, so size is 25 and exactSize is
              // false; skip 25 takes the last 5, emits 5, and exactSize stays true.
              while (iter.hasNext() && count < step) {
                count++;

                // Each option becomes an object with text and id; both are escaped as JavaScript
                // string literals.
                Entity r = iter.next();
                String v = renderer.invoke(r);
                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(JsStringUtil.stringLiteral(v));
                builderContext.append("\", id: \"");
                // The id is the entity converted by typeConvertManager, the same conversion used
                // for the checked list, so a selected entity yields matching strings in both
                // arrays.
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"}");
              }
              // An empty page gives size 0, and exactSize stays true because the iterator has
              // nothing left.
              size.value = count;
              if (iter.hasNext()) {
                exactSize.value = false;
              }
              builderContext.append("];");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("var checked = [");
              boolean first_0 = true;
              // Checked ids come from the value bound to the combo's input, registered as in
              // renderTemplate, so they reflect the posted selection when one exists and otherwise
              // usersAndGroups.
              Iterable<Entity> checkedItems = InputUtil.<Entity>toSequence((Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Visibility_HtmlTemplateComponent.this.usersAndGroups, new ValuePopulator() {
                @SuppressWarnings(value = "unchecked")
                public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                  BoundValue<Iterable<Entity>> typedValue = boundValue;
                  Visibility_HtmlTemplateComponent.this.usersAndGroups = (Iterable) typedValue.getParameterValues(Entity.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo"), true), true));
              for (Entity item : Sequence.fromIterable(checkedItems)) {
                if (!first_0) {
                  builderContext.append(",");
                } else {
                  first_0 = false;
                }
                builderContext.append("\"");
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item)));
                builderContext.append("\"");
              }
              builderContext.append("];");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The final call passes the options, the checked ids, the count emitted, two
              // undefined arguments, true, the page size and the completeness flag to the combo
              // widget found by its escaped id.
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueVisibilityCombo"))));
              builderContext.append("\", []).update(a, checked, ");
              builderContext.append(String.valueOf(size.value));
              builderContext.append(", undefined, undefined, true, ");
              builderContext.append(String.valueOf(step));
              builderContext.append(", ");
              builderContext.append(String.valueOf(exactSize.value));
              builderContext.append(")");
              builderContext.append(";");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this);
    return data;
  }
}
