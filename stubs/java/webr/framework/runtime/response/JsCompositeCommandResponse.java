// Stand-in for the webr page framework: the commands queued for the client while one request is processed.
package webr.framework.runtime.response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.webr.runtime.component.RefreshCommand;
import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JsCompositeCommandResponse extends JsCommand {
  private static final int MAX_ROUNDS = 10;

  private final List<JsCommand> commands = new ArrayList<JsCommand>();

  public JsCompositeCommandResponse() {
  }

  public synchronized void addCommand(JsCommand command) {
    commands.add(command);
  }

  public synchronized List<JsCommand> takeCommands() {
    List<JsCommand> result = new ArrayList<JsCommand>(commands);
    commands.clear();
    return result;
  }

  public synchronized boolean isEmpty() {
    return commands.isEmpty();
  }

  /**
   * The script of the queued commands; refreshes are rendered now, each component once (commands queued while
   * rendering are answered too). A command that fails on the page does not stop the ones after it.
   */
  public String getJavaScript() {
    StringBuilder result = new StringBuilder();
    Set<TemplateComponent> refreshed = new HashSet<TemplateComponent>();
    for (int round = 0; round < MAX_ROUNDS && !isEmpty(); round++) {
      for (JsCommand command : takeCommands()) {
        String script = command instanceof RefreshCommand ? ((RefreshCommand) command).render(refreshed) : command.getJavaScript();
        if (script != null && !(script.isEmpty())) {
          result.append("try {\n").append(script).append("\n} catch (e) {\n  Webr.error(e);\n}\n");
        }
      }
    }
    return result.toString();
  }
}
