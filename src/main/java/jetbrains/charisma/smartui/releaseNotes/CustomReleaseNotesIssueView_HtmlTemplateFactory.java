package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomReleaseNotesIssueView_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CustomReleaseNotesIssueView_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CustomReleaseNotesIssueView_HtmlTemplateComponent(parent, name, params);
  }
}
