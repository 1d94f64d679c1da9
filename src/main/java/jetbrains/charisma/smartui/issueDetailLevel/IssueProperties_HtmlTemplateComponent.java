/*
 * Renders one issue's properties block as HTML. It writes an actions row of child components
 * (permitted-group icon, attachments, votes only for non-draft issues, and a comments toggler),
 * followed by one editor component per visible custom field. A before-render handler loads the
 * visible fields into an instance field and resets a flag on the shared per-request holder. Both
 * renderTemplate and doBuildComponentTree loop over that list, so the handler has to run before
 * either of them. Each child is reused by name from the previous tree with fresh parameters when
 * one exists, otherwise it is newly created; doBuildComponentTree builds the same children without
 * writing markup.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueProperties_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Set only by the before-render handler from the "issue" parameter and null until then;
	 * iterating it before the handler has run throws NullPointerException. Entries may be null and
	 * are skipped by both loops.
	 */
	private List<Entity> visibleCustomFields;

	public IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Standalone instance with no controller or parent, bound to the fixed template name
	 * "IssueProperties"; the no-argument constructor below does the same without parameters.
	 */
	public IssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "IssueProperties", templateParameters);
	}

	public IssueProperties_HtmlTemplateComponent() {
		super(null, null, "IssueProperties");
	}

	@Override
	protected void initEventHandlers() {
		// Runs before rendering, so the field list and the holder flag are in place when
		// renderTemplate reads them.
		beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

			public void invoke(final TBuilderContext builderContext) {
				IssueProperties_HtmlTemplateComponent.this.visibleCustomFields = IssueRequestDataHolder.get().getVisibleFields(((Entity) getTemplateParameters().get("issue")));
				// Sets the per-request vertical-properties flag to false; anything reading it from
				// the holder later in this request sees false.
				IssueRequestDataHolder.get().setVerticalProperties(false);
			}
		};
	}

	@Override
	protected void onEnter() {
		// Defaults the flag only when it is absent, so a caller-supplied true or false is kept;
		// the toggler child later receives it cast to Boolean, and this default keeps that value
		// non-null.
		if (getTemplateParameters().get("commentsExpanded") == null) {
			getTemplateParameters().put("commentsExpanded", false);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// The refresh element id is built from the prefix "ip" and the issue entity, the same
		// inputs used for the outer div's id below.
		final String id = ParameterUtil.getParameterString("ip", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
		setRefreshElementId(id);
		// When tryRenderHidden returns true, nothing further is written and no children are built
		// in this pass.
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		builderContext.appendIndent();
		builderContext.append("<div id=\"");
		// The id is HTML-escaped before it goes into the attribute value.
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("ip", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
		builderContext.append("\" class=\"dtbl\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"issue-actions\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		// Child pattern repeated for every child here: with a current component, the old child is
		// looked up by name ("IssuePermittedGroupIcon") and reused with new parameters, or created
		// under that parent if absent. With no current component, a detached instance with null
		// controller, parent and name is made. The child then gets its ref name, is registered on
		// the current component under its template name, and is built into the output.
		Map<String, Object> groupIconParams = TemplateComponent.newParamsMap();
		groupIconParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		TemplateComponent groupIconParent = builderContext.getCurrentTemplateComponent();
		TemplateComponent groupIcon;
		if (groupIconParent != null) {
			String childTemplateName = "IssuePermittedGroupIcon";
			groupIcon = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (groupIcon == null) {
				groupIcon = new IssuePermittedGroupIcon_HtmlTemplateComponent(groupIconParent, childTemplateName, groupIconParams);
			} else {
				groupIcon.setTemplateParameters(groupIconParams);
			}
		} else {
			groupIcon = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, groupIconParams);
		}
		groupIcon.setRefName("IssuePermittedGroupIcon");
		TemplateComponent groupIconHost = builderContext.getCurrentTemplateComponent();
		if (groupIconHost != null) {
			groupIconHost.addChildTemplateComponent(groupIcon.getTemplateName(), groupIcon);
		}
		TemplateComponent.buildTemplateComponent(groupIcon, builderContext);
		Map<String, Object> attachmentParams = TemplateComponent.newParamsMap();
		attachmentParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		TemplateComponent attachmentParent = builderContext.getCurrentTemplateComponent();
		TemplateComponent attachment;
		if (attachmentParent != null) {
			String childTemplateName = "IssueAttachment";
			attachment = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (attachment == null) {
				attachment = new IssueAttachment_HtmlTemplateComponent(attachmentParent, childTemplateName, attachmentParams);
			} else {
				attachment.setTemplateParameters(attachmentParams);
			}
		} else {
			attachment = new IssueAttachment_HtmlTemplateComponent(null, null, null, attachmentParams);
		}
		attachment.setRefName("IssueAttachment");
		TemplateComponent attachmentHost = builderContext.getCurrentTemplateComponent();
		if (attachmentHost != null) {
			attachmentHost.addChildTemplateComponent(attachment.getTemplateName(), attachment);
		}
		TemplateComponent.buildTemplateComponent(attachment, builderContext);
		// The votes child exists only for non-draft issues: isDraft is asked of the "Issue"
		// persistent class instance for the same entity, so a draft issue gets no Votes child in
		// this pass.
		if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
			Map<String, Object> votesParams = TemplateComponent.newParamsMap();
			votesParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			// voteChanged is forwarded unchanged from this component's own parameters and is null
			// when the caller did not supply it; listView is always true here.
			votesParams.put("voteChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
			votesParams.put("listView", true);
			TemplateComponent votesParent = builderContext.getCurrentTemplateComponent();
			TemplateComponent votes;
			if (votesParent != null) {
				String childTemplateName = "Votes";
				votes = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (votes == null) {
					votes = new Votes_HtmlTemplateComponent(votesParent, childTemplateName, votesParams);
				} else {
					votes.setTemplateParameters(votesParams);
				}
			} else {
				votes = new Votes_HtmlTemplateComponent(null, null, null, votesParams);
			}
			votes.setRefName("Votes");
			TemplateComponent votesHost = builderContext.getCurrentTemplateComponent();
			if (votesHost != null) {
				votesHost.addChildTemplateComponent(votes.getTemplateName(), votes);
			}
			TemplateComponent.buildTemplateComponent(votes, builderContext);
		}
		Map<String, Object> commentsParams = TemplateComponent.newParamsMap();
		commentsParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		// commentsExpanded was defaulted to false in onEnter if missing.
		commentsParams.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
		TemplateComponent togglerParent = builderContext.getCurrentTemplateComponent();
		TemplateComponent toggler;
		if (togglerParent != null) {
			// The toggler is looked up and registered under the short name "t", not under its
			// class's template name.
			String childTemplateName = "t";
			toggler = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (toggler == null) {
				toggler = new IssueCommentsToggler_HtmlTemplateComponent(togglerParent, childTemplateName, commentsParams);
			} else {
				toggler.setTemplateParameters(commentsParams);
			}
		} else {
			toggler = new IssueCommentsToggler_HtmlTemplateComponent(null, null, null, commentsParams);
		}
		toggler.setRefName("t");
		TemplateComponent togglerHost = builderContext.getCurrentTemplateComponent();
		if (togglerHost != null) {
			togglerHost.addChildTemplateComponent(toggler.getTemplateName(), toggler);
		}
		TemplateComponent.buildTemplateComponent(toggler, builderContext);
		// Closes the issue-actions div; the next two opens start the properties-container and
		// properties divs.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"properties-container\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"properties\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		// One editor per visible field, in the list's order. The editor's template name comes from
		// the holder per field, so editors can be different component types.
		for (Entity field : visibleCustomFields) {
			if (field != null) {
				Map<String, Object> fieldParams = TemplateComponent.newParamsMap();
				fieldParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				fieldParams.put("cf", field);
				TemplateComponent fieldParent = builderContext.getCurrentTemplateComponent();
				String fieldTemplateName = IssueRequestDataHolder.get().getProjectCustomFieldEditor(field);
				TemplateComponent fieldComponent;
				if (fieldParent != null) {
					// The lookup key combines "cf" with the field's name, so each field finds its
					// own old editor instead of all of them sharing the ref name "cf".
					String childTemplateRefName = ParameterUtil.getParameterString("cf", IssueRequestDataHolder.get().getProjectCustomFieldName(field));
					fieldComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
					if (fieldComponent == null) {
						// create picks the component class from the template name returned by the
						// holder; the reused branch keeps whatever type was created earlier under
						// this key.
						fieldComponent = TemplateComponent.create(fieldTemplateName, fieldParent, childTemplateRefName, fieldParams);
					} else {
						fieldComponent.setTemplateParameters(fieldParams);
					}
				} else {
					// Detached case: created by template name only, then given the parameters
					// separately.
					fieldComponent = TemplateComponent.create(fieldTemplateName);
					fieldComponent.setTemplateParameters(fieldParams);
				}
				// Adds the script dependencies of the dynamically chosen editor template to the
				// builder context.
				LinkUtil.addDynamicTemplateScriptDependencies(builderContext, fieldTemplateName);
				// All field editors share the ref name "cf"; the field name passed as call
				// parameter is what tells them apart.
				fieldComponent.setRefName("cf");
				fieldComponent.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(field));
				TemplateComponent fieldHost = builderContext.getCurrentTemplateComponent();
				if (fieldHost != null) {
					fieldHost.addChildTemplateComponent(fieldComponent.getTemplateName(), fieldComponent);
				}
				TemplateComponent.buildTemplateComponent(fieldComponent, builderContext);
			}
		}
		// The four decreaseIndent calls from here to the end match the four increaseIndent calls
		// above, closing properties, properties-container and the outer div, so indentation
		// returns to its level at entry.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
	}

	/**
	 * Mirrors renderTemplate's child tree without writing markup, calling buildComponentTree on
	 * each child in the same order. Parented children are attached straight to the parent found.
	 * Detached ones use the parameters-only constructors. Field editors are created or reused and
	 * then built without being added to a host.
	 */
	@Override
	protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
		Map<String, Object> groupIconParams = TemplateComponent.newParamsMap();
		groupIconParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		TemplateComponent groupIconParent = builderContext.getCurrentTemplateComponent();
		TemplateComponent groupIcon;
		if (groupIconParent != null) {
			String childTemplateName = "IssuePermittedGroupIcon";
			groupIcon = builderContext.getOldChildTemplateComponent(childTemplateName);
			// Same reuse rule as in renderTemplate with the test inverted: an existing child gets
			// the new parameters, otherwise a new one is made under the parent.
			if (groupIcon != null) {
				groupIcon.setTemplateParameters(groupIconParams);
			} else {
				groupIcon = new IssuePermittedGroupIcon_HtmlTemplateComponent(groupIconParent, childTemplateName, groupIconParams);
			}
			groupIconParent.addChildTemplateComponent(groupIcon.getTemplateName(), groupIcon);
		} else {
			groupIcon = new IssuePermittedGroupIcon_HtmlTemplateComponent(groupIconParams);
		}
		TemplateComponent.buildComponentTree(groupIcon, builderContext);
		Map<String, Object> attachmentParams = TemplateComponent.newParamsMap();
		attachmentParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		TemplateComponent attachmentParent = builderContext.getCurrentTemplateComponent();
		TemplateComponent attachment;
		if (attachmentParent != null) {
			String childTemplateName = "IssueAttachment";
			attachment = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (attachment != null) {
				attachment.setTemplateParameters(attachmentParams);
			} else {
				attachment = new IssueAttachment_HtmlTemplateComponent(attachmentParent, childTemplateName, attachmentParams);
			}
			attachmentParent.addChildTemplateComponent(attachment.getTemplateName(), attachment);
		} else {
			attachment = new IssueAttachment_HtmlTemplateComponent(attachmentParams);
		}
		TemplateComponent.buildComponentTree(attachment, builderContext);
		// Same draft check as in renderTemplate, so the votes child is present in both trees under
		// the same condition.
		if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
			Map<String, Object> votesParams = TemplateComponent.newParamsMap();
			votesParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
			votesParams.put("voteChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
			votesParams.put("listView", true);
			TemplateComponent votesParent = builderContext.getCurrentTemplateComponent();
			TemplateComponent votes;
			if (votesParent != null) {
				String childTemplateName = "Votes";
				votes = builderContext.getOldChildTemplateComponent(childTemplateName);
				if (votes != null) {
					votes.setTemplateParameters(votesParams);
				} else {
					votes = new Votes_HtmlTemplateComponent(votesParent, childTemplateName, votesParams);
				}
				votesParent.addChildTemplateComponent(votes.getTemplateName(), votes);
			} else {
				votes = new Votes_HtmlTemplateComponent(votesParams);
			}
			TemplateComponent.buildComponentTree(votes, builderContext);
		}
		Map<String, Object> commentsParams = TemplateComponent.newParamsMap();
		commentsParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
		commentsParams.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
		TemplateComponent togglerParent = builderContext.getCurrentTemplateComponent();
		TemplateComponent toggler;
		if (togglerParent != null) {
			// Same short name "t" as in renderTemplate, so the lookups in both methods find the
			// same toggler.
			String childTemplateName = "t";
			toggler = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (toggler != null) {
				toggler.setTemplateParameters(commentsParams);
			} else {
				toggler = new IssueCommentsToggler_HtmlTemplateComponent(togglerParent, childTemplateName, commentsParams);
			}
			togglerParent.addChildTemplateComponent(toggler.getTemplateName(), toggler);
		} else {
			toggler = new IssueCommentsToggler_HtmlTemplateComponent(commentsParams);
		}
		TemplateComponent.buildComponentTree(toggler, builderContext);
		// Iterates the list loaded by the before-render handler; the same null check and per-field
		// lookup key "cf" plus field name are used as in renderTemplate.
		for (Entity field : visibleCustomFields) {
			if (field != null) {
				Map<String, Object> fieldParams = TemplateComponent.newParamsMap();
				fieldParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
				fieldParams.put("cf", field);
				TemplateComponent fieldParent = builderContext.getCurrentTemplateComponent();
				String fieldTemplateName = IssueRequestDataHolder.get().getProjectCustomFieldEditor(field);
				TemplateComponent fieldComponent;
				if (fieldParent != null) {
					String childTemplateRefName = ParameterUtil.getParameterString("cf", IssueRequestDataHolder.get().getProjectCustomFieldName(field));
					fieldComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
					if (fieldComponent == null) {
						fieldComponent = TemplateComponent.create(fieldTemplateName, fieldParent, childTemplateRefName, fieldParams);
					} else {
						fieldComponent.setTemplateParameters(fieldParams);
					}
				} else {
					fieldComponent = TemplateComponent.create(fieldTemplateName);
					fieldComponent.setTemplateParameters(fieldParams);
				}
				// Ref name and call parameter match those set during rendering.
				fieldComponent.setRefName("cf");
				fieldComponent.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(field));
				TemplateComponent.buildComponentTree(fieldComponent, builderContext);
			}
		}
	}

}
