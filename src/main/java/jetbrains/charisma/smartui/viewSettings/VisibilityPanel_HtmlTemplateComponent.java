/*
 * Renders a settings panel with one checkbox per field that the signed-in user can show or hide,
 * each with a label and a nested list of the projects that use the field. getFields picks the
 * fields for the contextProjects parameter, and both renderTemplate and doBuildComponentTree walk
 * that list. Each pass attaches one ProjectUsages child per field under a name derived from the
 * field, reusing an old child of that name when there is one. isDisabled greys out fields in
 * summary mode, getName gives the label text and getUsedInProjects fills each child's project
 * list.
 */
package jetbrains.charisma.smartui.viewSettings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.keyword.FieldPoolUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in what reaches TemplateComponent: an action controller, a
   * parent, a template name and parameters. The forms given no name use VisibilityPanel.
   */
  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  public VisibilityPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityPanel", templateParameters);

  }

  public VisibilityPanel_HtmlTemplateComponent() {
    super(null, null, "VisibilityPanel");

  }

  /**
   * Defaults multiColumn to false so the Boolean casts in renderTemplate never unbox null; a value
   * the caller already supplied is kept.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("multiColumn") == null) {
      this.getTemplateParameters().put("multiColumn", false);
    }
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is built from the visibilityPanel input name, and that one id is used for the
    // refresh target and the hidden check.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel"));
    // Set before the hidden check, so the refresh target is recorded even when rendering stops at
    // the return below.
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is written for this panel.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    {
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPanel"));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Single-column mode puts cf-settings-list on the outer div and multi-column mode puts
      // multicolumn on the inner div, so exactly one of the two classes is emitted.
      if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multiColumn")))) {
        builderContext.append("cf-settings-list");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"");
        if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multiColumn")) {
          builderContext.append("multicolumn");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // getFields is recomputed here and again in doBuildComponentTree. Both loops derive each
          // child's name from the field itself, so a field's ProjectUsages child is looked up
          // under the same name in both passes.
          for (final IField f : ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFields()) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<input");
              builderContext.append(" name=\"");
              // The name, id and p0 attributes all include the field f, which gives each checkbox
              // its own input name. p0 carries f as converted to text by the typeConvertManager
              // bean.
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), f)));
              builderContext.append("\"");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox1"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(f)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), f)));
              builderContext.append("\"");
              // The same isDisabled(f) test sets this disabled attribute and the disabled classes
              // on the label and on the description below.
              if (((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
                builderContext.append(" disabled=\"true\"");
              }
              builderContext.append(" class=\"jt-input\"");
              builderContext.append(" type=\"checkbox\"");
              // The field's visibility for the signed-in user is the initial value registered for
              // this checkbox. The box is marked checked when the registered value converts to
              // true.
              if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(f.isVisible(IssueRequestDataHolder.get().getMe())), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), true, f), false))) {
                builderContext.append(" checked=\"checked\"");
              }
              builderContext.append("/>");
            }
            builderContext.appendNewLine();
            builderContext.appendIndent();
            {
              builderContext.append("<label");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox1Label"));
                builderContext.append("\"");
              }
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(f)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1Label"), f)));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              // The title attribute and the label text both show getName(f).
              builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName(f)));
              builderContext.append("\"");
              builderContext.append(" class=\"");
              if (((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
                builderContext.append("disabled");
              }
              builderContext.append("\"");
              builderContext.append(" for=\"");
              // The for attribute is built from the same visibilityCheckbox1 input name and field
              // as the checkbox id, and it is written without HTML escaping.
              builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), f));
              builderContext.append("\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName(f)));
              }
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</label>");
            }
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" class=\"");
              // The anonymous function just returns f, so this is the same isDisabled(f) test used
              // for the checkbox and label.
              if (((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDisabled(new _FunctionTypes._return_P0_E0<IField>() {
                public IField invoke() {
                  return f;
                }
              }.invoke())) {
                builderContext.append("disabled");
              }
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.Used_in_{projects}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(final TBuilderContext builderContext) {
                    // Runs as the content callback of the localized Used in message. It builds a
                    // fresh parameter map per field holding the projects that use f, with Main as
                    // the default tab.
                    final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                    childTemplateParameters.put("projects", ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsedInProjects(f));
                    childTemplateParameters.put("defaultTab", "Main");
                    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();  // usage
                    TemplateComponent templateComponent;  // usage
                    if (currentTemplateComponent != null) {
                      // The child name is derived from usage and the field, so each field gets its
                      // own ProjectUsages child. An old child with that name is reused and given
                      // the new parameters; otherwise a new child is created.
                      final String childTemplateName = ParameterUtil.getParameterString("usage", f);
                      templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                      if (templateComponent == null) {
                        templateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                      } else {
                        templateComponent.setTemplateParameters(childTemplateParameters);
                      }
                    } else {
                      // With no current component the child gets no controller, parent or name.
                      templateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                    }

                    // The ref name and the call parameter f are set on the child whether it was
                    // reused or newly created.
                    templateComponent.setRefName("usage");
                    templateComponent.setCallParam(f);
                    final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
                    // The child is registered on the current component under its template name
                    // before it is built into the output.
                    if (parentComponent != null) {
                      parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
                    }
                    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
                  }
                });
              }
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
            }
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
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
      }
      builderContext.appendNewLine();
      // The hint about reordering project fields in Administration is shown only when the
      // signed-in user entity holds ADMIN_UPDATE_APP.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(IssueRequestDataHolder.get().getMe(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, IssueRequestDataHolder.get().getMe())) {
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.You_can_change_the_order_of_project_fields_in_UI_in_{Administration}", builderContext);
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.Click_on_a_project_select_Fields_tab_drag_rows", builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML. For each field from getFields it creates or
   * reuses a ProjectUsages child with the same name and parameters that renderTemplate uses,
   * registers it on the current component and recurses into it.
   */
  @SuppressWarnings("unchecked")
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // usage
    for (final IField f : ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFields()) {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("projects", ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsedInProjects(f));
      childTemplateParameters.put("defaultTab", "Main");
      TemplateComponent templateComponent;  // usage
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();  // usage
      if (currentTemplateComponent != null) {
        final String childTemplateName = ParameterUtil.getParameterString("usage", f);
        final TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          templateComponent = childTemplateComponent;
          templateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          templateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        // With no current component the child is built from the parameters alone and is not
        // registered on any parent.
        templateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(templateComponent, builderContext);
    }
  }

  /**
   * Takes the featured fields under the VISIBILITY flag for the signed-in user and the
   * contextProjects entities, removes duplicates and drops read-only fields. The list is
   * recomputed on every call.
   */
  Iterable<IField> getFields() {
    return Sequence.fromIterable(((Iterable<IField>)FieldPoolUtil.getFeaturedFields(IssueRequestDataHolder.get().getMe(), (Iterable<Entity>)this.getTemplateParameters().get("contextProjects"), AliasFlag.VISIBILITY))).distinct().where(new IWhereFilter<IField>() {
      public boolean accept(IField it) {
        return !(it.isReadOnlyField());
      }
    });
  }

  /**
   * In summary mode a field is disabled when it is not among the user's one-liner visible fields;
   * outside summary mode no field is disabled. For example, in summary mode with one-liner fields
   * Priority and State, a Type field is disabled and State is not.
   */
  public boolean isDisabled(IField field) {
    if (IssueRequestDataHolder.get().isSummaryMode()) {
      final Iterable<IField> fields = FieldPoolUtil.getOneLinerVisibleFields(IssueRequestDataHolder.get().getMe());
      return !(Sequence.fromIterable(fields).contains(field));
    } else {
      return false;
    }
  }

  /**
   * Uses the first alias flagged for visibility and upper-cases its first character, so an alias
   * priority gives Priority. This relies on the field having such an alias with non-empty text.
   */
  private String getName(IField baseField) {
    final String alias = Sequence.fromIterable(baseField.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isVisibility();
      }
    }).getAlias();
    return Character.toUpperCase(alias.charAt(0)) + StringUtils.substring(alias, 1);
  }

  /**
   * A non-null prototyped field lists the project of each prototype instance the user may read.
   * Any other field, null included, falls back to the projects the security bean returns for the
   * user with READ_ISSUE.
   */
  private Iterable<Entity> getUsedInProjects(final IField baseField) {
    final Entity me = IssueRequestDataHolder.get().getMe();
    if (baseField != null && baseField.isPrototyped()) {
      final Entity prototype = baseField.getCustomFieldPrototype();
      // Instances are filtered by read access before they are mapped to their project, so an
      // unreadable project custom field contributes no project.
      return Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(me, it);
        }
      }).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity it) {
          return AssociationSemantics.getToOne(it, "project");
        }
      });
    } else {
      return ((Security)ServiceLocator.getBean("security")).getProjects(me, Permission.READ_ISSUE, false);
    }
  }
}
