/*
 * Shows one issue on a page of its own, found from the issueId parameter. When an action
 * controller is present, initTemplateParameters takes issueId from the action's parameters.
 * onEnter then loads the issue and throws a not-found error when no issue has that id. doHasAccess
 * requires read access, and fillLayoutParameters sets the page title to the issue id.
 * renderTemplate writes a wrapping div and builds the child components in page order, each with a
 * fresh parameter map holding the issue plus the flags for that part. The attachment actions
 * component is built before the comments and is handed to them as a parameter.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssueAttachment_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.print.PrintIssueProperties_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One issue on its own page: its id and summary, who created and updated it, the description, the fields, the
 * votes, who sees it, its tags, links, attachments and comments, each part working on its own as in the issue
 * list's view of an issue. Parameter: issueId.
 */
public class Issue_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by onEnter from issueId; the other methods read it, and the access and title code test it
   * for null.
   */
  private Entity issue;

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }

  public Issue_RootHtmlTemplateComponent() {
    super(null, null, "Issue");
  }

  protected void onEnter() {
    issue = IssueImpl.fromId((String) getTemplateParameters().get("issueId"));
    // An unknown id ends processing with a not-found error instead of rendering a page without an
    // issue.
    if (EntityOperations.equals(issue, null)) {
      throw new RESTNotFoundException("Issue not found.");
    }
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title is left unset when there is no issue.
    if (!(EntityOperations.equals(issue, null))) {
      MapSequence.fromMap(templateParameters).put("title", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // The null test comes first, so the security service is never asked about a missing issue.
    return !(EntityOperations.equals(issue, null)) && ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"fsi\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"fsi__title\">");
    builderContext.append("<span class=\"fsi__id\">");
    // The issue id is written as escaped text in its own span, ahead of the title component.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append("</span> ");
    buildChild(new IssueTitle_HtmlTemplateComponent(this, "IssueTitle", issueParameters()), builderContext);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    Map<String, Object> byParameters = issueParameters();
    // Of all the children, only the by-properties part gets showUpdated.
    byParameters.put("showUpdated", true);
    buildChild(new ByProperties_HtmlTemplateComponent(this, "ByProperties", byParameters), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"fsi__description description\">");
    // Renders the description as markup in the context of this issue, as markdown or not according
    // to the issue's usesMarkdown flag. The result is appended as the renderer returns it, while
    // the id above goes through HtmlStringUtil.html.
    builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().contextIssue(issue).markdown((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)).render(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> propertiesParameters = issueParameters();
    propertiesParameters.put("fsi", true);
    buildChild(new PrintIssueProperties_HtmlTemplateComponent(this, "PrintIssueProperties", propertiesParameters), builderContext);
    buildChild(new Votes_HtmlTemplateComponent(this, "Votes", issueParameters()), builderContext);
    buildChild(new Visibility_HtmlTemplateComponent(this, "Visibility", issueParameters()), builderContext);
    Map<String, Object> tagsParameters = issueParameters();
    tagsParameters.put("fsi", true);
    buildChild(new TagsPanel_HtmlTemplateComponent(this, "TagsPanel", tagsParameters), builderContext);
    Map<String, Object> linksParameters = issueParameters();
    // The link panel's flag key is the upper-case FSI, while properties and tags get the
    // lower-case fsi; each key is passed exactly as written.
    linksParameters.put("FSI", true);
    buildChild(new LinkPanel_HtmlTemplateComponent(this, "LinkPanel", linksParameters), builderContext);
    // The template name comes from the attachTemplates bean. The child is registered under
    // attachActions, the name that the comments' parameters look up below.
    buildChild(TemplateComponent.create(((AttachTemplates) ServiceLocator.getBean("attachTemplates")).getActionsTemplate(), this, "attachActions", issueParameters()), builderContext);
    buildChild(new IssueAttachment_HtmlTemplateComponent(this, "IssueAttachment", issueParameters()), builderContext);
    Map<String, Object> attachmentsParameters = issueParameters();
    attachmentsParameters.put("fullList", true);
    attachmentsParameters.put("showAttachButton", true);
    buildChild(new AttachmentPanel_HtmlTemplateComponent(this, "AttachmentPanel", attachmentsParameters), builderContext);
    Map<String, Object> commentsParameters = issueParameters();
    commentsParameters.put("scrollable", false);
    // Finds the attachActions child that buildChild registered above. Building the comments before
    // the attachment actions would leave this lookup with nothing to find.
    commentsParameters.put("attachmentActions", TemplateComponent.getChildTemplateComponent(this, "attachActions"));
    buildChild(new Comments_HtmlTemplateComponent(this, "Comments", commentsParameters), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private Map<String, Object> issueParameters() {
    // Each call makes a new map, so a flag added for one child never reaches another.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", issue);
    return childTemplateParameters;
  }

  private void buildChild(TemplateComponent childTemplateComponent, TBuilderContext builderContext) {
    // The ref name and the child key are both the template name, which is what
    // getChildTemplateComponent lookups such as attachActions rely on.
    childTemplateComponent.setRefName(childTemplateComponent.getTemplateName());
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      // Converts the action's issueId parameter to a String through the type convert manager.
      // Without an action controller, the superclass supplies the parameters.
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
