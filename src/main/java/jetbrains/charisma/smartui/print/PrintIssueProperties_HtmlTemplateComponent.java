/*
 * Renders the custom-field properties of a printable issue view as HTML text. Before rendering,
 * the handler registered in initEventHandlers stores the issue's accessible custom fields in the
 * fields member, keeping only those whose prototype type reports isAccessibleInOldUi. onEnter sets
 * the "fsi" parameter to false if it is absent. renderTemplate then chooses one of two layouts.
 * With "fsi" true it writes a table inside a div whose side class follows the current user's
 * profile, starting with a Project row; otherwise it writes a flat div of label/value span pairs
 * without the Project row.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueProperties_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Custom fields to render, filled by beforeRenderHandler. renderTemplate loops over it in both
	 * branches, and an enhanced for over null throws NullPointerException, so the handler must run
	 * first.
	 */
	private Iterable<Entity> fields;


	public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	public PrintIssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "PrintIssueProperties", templateParameters);
	}

	public PrintIssueProperties_HtmlTemplateComponent() {
		super(null, null, "PrintIssueProperties");
	}

	@Override
	protected void initEventHandlers() {
		// The handler receives the builder context but uses only the "issue" template parameter,
		// which must be an Entity.
		this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
			public void invoke(TBuilderContext builderContext) {
				// getAccessibleCustomFields is called on the Issue persistent class for the
				// "issue" entity; the where filter then drops fields according to their
				// prototype's type.
				PrintIssueProperties_HtmlTemplateComponent.this.fields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))).where(new IWhereFilter<Entity>() {
					public boolean accept(Entity f) {
						// A field is kept when the type of its "prototype" target returns true
						// from isAccessibleInOldUi. The prototype is fetched twice: once for the
						// class lookup and once as the argument.
						return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(f, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(f, "prototype")).isAccessibleInOldUi();
					}
				});
			}
		};

	}

	@Override
	protected void onEnter() {
		// Setting "fsi" lets renderTemplate cast and unbox it; a missing value would unbox null
		// and throw NullPointerException.
		if (getTemplateParameters().get("fsi") == null) {
			getTemplateParameters().put("fsi", false);
		}
	}

	@Override
	protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// Both layouts write the same field labels and values; only the "fsi" layout adds the
		// Project row and the side class.
		if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
			builderContext.appendIndent();
			builderContext.append("<div");
			builderContext.append(" class=\"subcontent ");
			// The class is "vertical-properties-west" only when the current user's display profile
			// has isShowPropertiesOnTheLeft set and the user is not a guest; otherwise it is
			// "vertical-properties-east". For a signed-in user with left set, the attribute reads
			// class="subcontent vertical-properties-west vertical-properties
			// vertical-properties_fsi". The profile is looked up before isGuest is checked, so it
			// is fetched for guests too.
			builderContext.append(((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft() && !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()) ? "vertical-properties-west" : "vertical-properties-east");
			builderContext.append(" vertical-properties vertical-properties_fsi\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<table");
			builderContext.append(" class=\"fsi-properties print__properties\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<tr");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<td");
			builderContext.append(" class=\"fsi-property-label\"");
			builderContext.append(">");
			((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintIssueProperties.Project", builderContext, new Object[0]);
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td");
			builderContext.append(" class=\"fsi-property\"");
			builderContext.append(">");
			// The project name comes from the issue's "project" association, with
			// IssueFolderImpl.getNullName() passed as the default value.
			builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), "name", String.class, IssueFolderImpl.getNullName())));
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
			// One table row per entry of fields, in its iteration order, after the Project row.
			for (Entity cf : fields) {
				builderContext.appendIndent();
				builderContext.append("<tr");
				builderContext.append(">");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				builderContext.appendIndent();
				builderContext.append("<td");
				builderContext.append(" class=\"fsi-property-label\"");
				builderContext.append(">");
				// Label cell: the prototype's name presentation, passed through
				// HtmlStringUtil.html before it is written.
				builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(cf, "prototype"))));
				builderContext.append("</td>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<td");
				builderContext.append(" class=\"fsi-property\"");
				builderContext.append(">");
				// Value cell: the prototype reads the field's value for the issue, and the project
				// field's value renderer turns it into text at DetalizationLevel.FULL.
				builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getValueRenderer(cf).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(cf, "prototype")), DetalizationLevel.FULL)));
				builderContext.append("</td>");
				builderContext.appendNewLine();
				builderContext.decreaseIndent();
				builderContext.appendIndent();
				builderContext.append("</tr>");
				builderContext.appendNewLine();
			}
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</table>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
		} else {
			// List layout: no Project row and no user-dependent class; each field becomes a div
			// holding a label span and a value span.
			builderContext.appendIndent();
			builderContext.append("<div");
			builderContext.append(" class=\"print__list-properties\"");
			builderContext.append(">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			for (Entity cf : fields) {
				builderContext.appendIndent();
				builderContext.append("<div");
				builderContext.append(">");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				builderContext.appendIndent();
				builderContext.append("<span");
				builderContext.append(" class=\"print__properties-label\"");
				builderContext.append(">");
				builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(cf, "prototype"))));
				builderContext.append("</span>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<span");
				builderContext.append(" class=\"print__properties-value\"");
				builderContext.append(">");
				// This uses the same value chain as the table cell, so a field prints the same
				// text in either layout.
				builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getValueRenderer(cf).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(cf, "prototype")), DetalizationLevel.FULL)));
				builderContext.append("</span>");
				builderContext.appendNewLine();
				builderContext.decreaseIndent();
				builderContext.appendIndent();
				builderContext.append("</div>");
				builderContext.appendNewLine();
			}
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</div>");
			builderContext.appendNewLine();
		}
	}
}
