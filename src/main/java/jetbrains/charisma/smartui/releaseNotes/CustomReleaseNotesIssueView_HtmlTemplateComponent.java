package jetbrains.charisma.smartui.releaseNotes;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class CustomReleaseNotesIssueView_HtmlTemplateComponent extends TemplateComponent {
  private Map<String, Object> data;

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomReleaseNotesIssueView", templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent() {
    super(null, null, "CustomReleaseNotesIssueView");
  }


  protected void onEnter() {
    if (getTemplateParameters().get("showDescription") == null) {
      getTemplateParameters().put("showDescription", false);
    }
    if (getTemplateParameters().get("showComments") == null) {
      getTemplateParameters().put("showComments", false);
    }
    data = MapSequence.fromMap(new HashMap<String, Object>());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.append(((CustomReleaseNotesIssueView_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).render());
    }
  }

  private String render() {
    try {
      MapSequence.fromMap(data).put("issue", (Entity) getTemplateParameters().get("issue"));
      MapSequence.fromMap(data).put("showDescription", (Boolean) getTemplateParameters().get("showDescription"));
      MapSequence.fromMap(data).put("showComments", (Boolean) getTemplateParameters().get("showComments"));
      return ((CustomReleaseNotesRenderer) ServiceLocator.getBean("customReleaseNotesRenderer")).render(data, (Entity) getTemplateParameters().get("issue"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
