/*
 * Renders the attachment part of a printable issue view as HTML text. onEnter runs first. It sets
 * the "fsi" template parameter to false if it is absent, takes the issue's attachments, passes
 * them through the issue-attachment security service's applyPermissions, and stores the result and
 * its size in two fields. renderTemplate then reads only those stored fields and the "fsi" flag.
 * With "fsi" true it writes a bold count heading, a show/hide toggle link and a numbered list in
 * which image files also get an inline picture; with "fsi" false it writes one plain link per
 * attachment. Nothing is written when the stored size is zero.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PrintAttachments_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Attachments of the "issue" parameter as returned by applyPermissions, set in onEnter;
	 * renderTemplate iterates it and never recomputes it.
	 */
	private Iterable<Entity> allowedAttachments;
	/**
	 * Count of allowedAttachments taken in onEnter; it gates all output and is the number shown in
	 * the heading. Until onEnter runs it keeps the int default 0, so renderTemplate writes
	 * nothing.
	 */
	private int allowedSize;


	/**
	 * The constructors differ only in which of action controller, parent and parameter map they
	 * pass on; a missing controller or parent is passed as null.
	 */
	public PrintAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public PrintAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public PrintAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public PrintAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * This constructor and the no-argument one use the fixed template name "PrintAttachments"; the
	 * others take the name from the caller.
	 */
	public PrintAttachments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "PrintAttachments", templateParameters);
	}

	public PrintAttachments_HtmlTemplateComponent() {
		super(null, null, "PrintAttachments");
	}

	@Override
	protected void onEnter() {
		// Setting "fsi" here lets renderTemplate cast and unbox the parameter without a null
		// check; an absent value would unbox null and throw NullPointerException.
		if (getTemplateParameters().get("fsi") == null) {
			getTemplateParameters().put("fsi", false);
		}
		// The "issue" parameter is required: it is cast to Entity, used to look up the Issue
		// persistent class, and passed to getAttachments. Only the result of applyPermissions is
		// kept.
		allowedAttachments = ((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("issue"))));
		// The size is counted once, so the empty check and the heading share one value; for
		// example, three attachments give allowedSize 3, and 3 becomes the heading message's
		// argument.
		allowedSize = QueryOperations.getSize(allowedAttachments);
	}

	@Override
	protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// A zero count skips the whole template, so an issue with no attachments gets no heading,
		// toggle or empty list.
		if (allowedSize > 0) {
			// Heading and toggle appear only when "fsi" is true; each block re-reads the flag from
			// the current template component's parameters.
			if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
				builderContext.appendIndent();
				builderContext.append("<br/>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<br/>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				// The localized heading goes inside the bold span; its message key has a {count}
				// placeholder, filled from the single argument allowedSize.
				builderContext.append("<span class=\"bold\">");
				((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintAttachments.{count}_Attachments", builderContext, new Object[]{allowedSize});
				builderContext.append("</span>");
				builderContext.appendNewLine();
			}

			// Toggle link: an anchor whose javascript:void(0) href does nothing by itself, holding
			// a "hide" span and a "show" span. The anchor and each span get a cn attribute from
			// getRefPath, the template parameter attributes, and an id from checkId on the full
			// labeled input name.
			if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
				builderContext.appendIndent();
				builderContext.append("<a");
				builderContext.append(" cn=\"");
				builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggler"));
				builderContext.append("\"");
				//  Add attributes for template parameters 
				HtmlComponentUtil.addTemplateParamAttributes(builderContext);
				builderContext.append(" id=\"");
				builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggler")})));
				builderContext.append("\"");
				builderContext.append(" href=\"javascript:void(0)\">");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				builderContext.appendIndent();
				builderContext.append("<span");
				builderContext.append(" cn=\"");
				builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hide"));
				builderContext.append("\"");
				//  Add attributes for template parameters 
				HtmlComponentUtil.addTemplateParamAttributes(builderContext);
				builderContext.append(" id=\"");
				builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hide")})));
				builderContext.append("\"");
				builderContext.append(">");
				((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintAttachments.Hide_attachments", builderContext, new Object[0]);
				builderContext.append("</span>");
				builderContext.appendNewLine();
				builderContext.appendIndent();
				builderContext.append("<span");
				builderContext.append(" cn=\"");
				builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("show"));
				builderContext.append("\"");
				//  Add attributes for template parameters 
				HtmlComponentUtil.addTemplateParamAttributes(builderContext);
				builderContext.append(" id=\"");
				builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("show")})));
				builderContext.append("\"");
				// Only the show span carries class "hidden"; the hide span has no class attribute.
				builderContext.append(" class=\"hidden\"");
				builderContext.append(">");
				((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintAttachments.Show_attachments", builderContext, new Object[0]);
				builderContext.append("</span>");
				builderContext.appendNewLine();
				builderContext.decreaseIndent();
				builderContext.appendIndent();
				builderContext.append("</a>");
				builderContext.appendNewLine();
			}
			// With "fsi" true the attachments form an ordered list whose element gets the same cn,
			// parameter attributes and id treatment as the toggle. The else branch writes bare
			// links one after another instead.
			if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
				builderContext.appendIndent();
				builderContext.append("<ol");
				builderContext.append(" cn=\"");
				builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachments"));
				builderContext.append("\"");
				//  Add attributes for template parameters 
				HtmlComponentUtil.addTemplateParamAttributes(builderContext);
				builderContext.append(" id=\"");
				builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachments")})));
				builderContext.append("\"");
				builderContext.append(">");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				for (Entity attach : allowedAttachments) {
					builderContext.appendIndent();
					builderContext.append("<li");
					builderContext.append(" class=\"");
					// The class attribute is always written, with "print-att" inside only when
					// "fsi" is false.
					if ((!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")))) {
						builderContext.append("print-att");
					}
					builderContext.append("\"");
					builderContext.append(">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
					builderContext.appendIndent();
					builderContext.append("<a");
					builderContext.append(" href=\"");
					// The link target comes from UrlUtil.getPersistentFileUrl with two null
					// arguments and true; the same call supplies the img src below.
					builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, Boolean.valueOf(true))));
					builderContext.append("\">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
					builderContext.appendIndent();
					// The visible link text is the attachment's "name" property, read with null as
					// the default value.
					builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
					builderContext.appendNewLine();
					// An inline image follows a line break only when "fsi" is true and the
					// PersistentFile class reports the entity as an image; other files show only
					// their name.
					if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).isImage(attach)) {
						builderContext.appendIndent();
						builderContext.append("<br/>");
						builderContext.appendNewLine();
						builderContext.appendIndent();
						builderContext.append("<img");
						builderContext.append(" src=\"");
						builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, Boolean.valueOf(true))));
						builderContext.append("\"");
						builderContext.append("/>");
						builderContext.appendNewLine();
					}
					builderContext.decreaseIndent();
					builderContext.appendIndent();
					builderContext.append("</a>");
					builderContext.appendNewLine();
					builderContext.decreaseIndent();
					builderContext.appendIndent();
					builderContext.append("</li>");
					builderContext.appendNewLine();
				}
				builderContext.decreaseIndent();
				builderContext.appendIndent();
				builderContext.append("</ol>");
				builderContext.appendNewLine();
			} else {
				// Plain mode has no heading, toggle, list wrapper or images. Each attachment is a
				// single anchor with class "print-att", with the same URL and name text as the
				// list form.
				for (Entity attach : allowedAttachments) {
					builderContext.appendIndent();
					builderContext.append("<a");
					builderContext.append(" class=\"print-att\"");
					builderContext.append(" href=\"");
					builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, Boolean.valueOf(true))));
					builderContext.append("\">");
					builderContext.appendNewLine();
					builderContext.increaseIndent();
					builderContext.appendIndent();
					builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
					builderContext.appendNewLine();
					builderContext.decreaseIndent();
					builderContext.appendIndent();
					builderContext.append("</a>");
					builderContext.appendNewLine();
				}
			}
		}
	}
}
