/*
 * Default context with no state: messages go to the current request's composite command response
 * when there is one, and to the info log otherwise. Transitions are ignored and no state counts as
 * a new draft.
 */
package jetbrains.charisma.context;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class WebrContext implements Context {
  private static Log log = LogFactory.getLog(WebrContext.class);
  /**
   * A component whose render method does nothing, used only as the component argument
   * showInfoMessage needs.
   */
  private static TemplateComponent fakeTemplateComponent = new TemplateComponent(null, null, "fake") {
    protected void renderTemplate(Map<String, Object> param, TBuilderContext context) {
    }
  };

  /**
   * Returning null makes the provider fall back to its shared default.
   */
  public Context reset() {
    return null;
  }

  public void addMessage(final String message, final Entity state) {
    final JsCompositeCommandResponse compositeCommand = BaseApplication.getCompositeCommand();
    if (compositeCommand == null) {
      log.info(message);
    } else {
      compositeCommand.addCommand(BaseHtmlTemplate.showInfoMessage(fakeTemplateComponent, message));
    }
  }

  public void addSelectedTransition(final String transition, final Entity state) {
    // NOP
  }

  public boolean isNewDraft(final Entity state) {
    return false;
  }
}
