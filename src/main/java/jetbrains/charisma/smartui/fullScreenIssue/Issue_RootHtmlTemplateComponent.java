package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.print.PrintAttachments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.print.PrintIssueComments_HtmlTemplateComponent;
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
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One issue on its own page: its id and summary, who created and updated it, the description, the fields, the
 * attachments and the comments, with the parts the issue list's print shares with it. Parameter: issueId.
 */
public class Issue_RootHtmlTemplateComponent extends TemplateComponent {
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
    if (EntityOperations.equals(issue, null)) {
      throw new RESTNotFoundException("Issue not found.");
    }
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    if (!(EntityOperations.equals(issue, null))) {
      MapSequence.fromMap(templateParameters).put("title", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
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
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append("</span> ");
    buildChild(new IssueTitle_HtmlTemplateComponent(this, "IssueTitle", issueParameters()), builderContext);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    Map<String, Object> byParameters = issueParameters();
    byParameters.put("showUpdated", true);
    buildChild(new ByProperties_HtmlTemplateComponent(this, "ByProperties", byParameters), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"fsi__description description\">");
    builderContext.append(IssueFieldsDecorator.getDescription(issue, null));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> propertiesParameters = issueParameters();
    propertiesParameters.put("fsi", true);
    buildChild(new PrintIssueProperties_HtmlTemplateComponent(this, "PrintIssueProperties", propertiesParameters), builderContext);
    Map<String, Object> attachmentsParameters = issueParameters();
    attachmentsParameters.put("fsi", true);
    buildChild(new PrintAttachments_HtmlTemplateComponent(this, "PrintAttachments", attachmentsParameters), builderContext);
    buildChild(new PrintIssueComments_HtmlTemplateComponent(this, "PrintIssueComments", issueParameters()), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private Map<String, Object> issueParameters() {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", issue);
    return childTemplateParameters;
  }

  // a new child each time: the page is read-only, its parts are not refreshed
  private void buildChild(TemplateComponent childTemplateComponent, TBuilderContext builderContext) {
    TemplateComponent old = builderContext.getOldChildTemplateComponent(childTemplateComponent.getTemplateName());
    if (old != null) {
      old.destroy();
    }
    childTemplateComponent.setRefName(childTemplateComponent.getTemplateName());
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
