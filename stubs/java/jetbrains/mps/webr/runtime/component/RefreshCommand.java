// Stand-in for the webr page framework: re-renders a template component when the answer is written and replaces
// its element (the one named by setRefreshElementId) in the page; a component without such an element is refreshed
// through its nearest ancestor that has one, and the whole page is reloaded when none has.
package jetbrains.mps.webr.runtime.component;

import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class RefreshCommand extends JsCommand {
  private final TemplateComponent component;

  public RefreshCommand(TemplateComponent component) {
    this.component = component;
  }

  public String getJavaScript() {
    return render(new HashSet<TemplateComponent>());
  }

  public String render(Set<TemplateComponent> refreshed) {
    TemplateComponent target = component;
    while (target != null && target.getRefreshElementId() == null) {
      target = target.getParentTemplateComponent();
    }
    TemplateActionController action = component.findTemplateActionController();
    if (target == null) {
      return JsCommand.call("Webr.cmd.reload");
    }
    if (action == null || !target.isAttachedTo(action.getRootTemplateComponent(false))) {
      return "";
    }
    for (TemplateComponent c = target; c != null; c = c.getParentTemplateComponent()) {
      if (refreshed.contains(c)) {
        return "";
      }
    }
    refreshed.add(target);
    String elementId = target.getRefreshElementId();
    TBuilderContext builderContext = new TBuilderContext(action);
    TemplateComponent.buildTemplateComponent(target, builderContext);
    return JsCommand.call("Webr.cmd.replace", elementId, builderContext.getContent(), builderContext.getContentBlock(TBuilderContext.JAVASCRIPT_CONTENT));
  }
}
