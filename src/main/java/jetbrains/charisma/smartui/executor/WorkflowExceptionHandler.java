/*
 * Handles an exception from workflow code by first reverting the current transient session,
 * discarding its changes. It then either reports the exception through the onFail callback or
 * rethrows it as unchecked, as ExceptionHandlingUtil.handleException decides.
 */
package jetbrains.charisma.smartui.executor;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ExceptionHandlingUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;

public class WorkflowExceptionHandler {
  public static void handle(Throwable t, _FunctionTypes._void_P1_E0<? super Entity> onFail) {
    DnqUtils.getCurrentTransientSession().revert();
    if (t instanceof LogicException) {
      if (t instanceof FieldRequiredException) {
        // A missing required field is shown as an error message added to the composite command,
        // and then onFail gets the exception's issue.
        BaseApplication.getCompositeCommand().addCommand(JsResponseFactory.getJsResponseFactory().getShowErrorMessagesResponse(Sequence.singleton(new ErrorMessageManager.Message(t.getMessage(), ErrorMessageManager.Severity.ERROR, null))));
        onFail.invoke(((FieldRequiredException) t).getIssue());
        return;
      } else {
        if (!(ExceptionHandlingUtil.handleException(t))) {
          if (t instanceof WorkflowException) {
            onFail.invoke(((WorkflowException) t).getIssue());
          } else {
            // Other logic errors carry no issue, so onFail receives null.
            onFail.invoke(null);
          }
          return;
        }
      }
    }
    // Reached by non-logic errors and by logic errors for which handleException returned true. If
    // it returns true here, the throwable is rethrown, wrapped when checked; otherwise the method
    // returns without calling onFail.
    if (ExceptionHandlingUtil.handleException(t)) {
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    }
  }
}
