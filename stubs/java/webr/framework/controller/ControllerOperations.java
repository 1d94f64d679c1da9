// Stand-in for the webr page framework: what an event handler reads from the posted event (its __param__ values,
// the values of the page's inputs by widget id), and the redirect answer of controllers.
package webr.framework.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.runtime.response.ResponseAction;

public class ControllerOperations {
  private ControllerOperations() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T getEventParameter(String name, Class<T> type) {
    HttpServletRequest request = BaseApplication.getRequest();
    String value = request == null ? null : request.getParameter(name);
    return (T) TypeConvertManager.getInstance().fromString(value, type.getName());
  }

  public static <T> T getLabeledInputValue(String widgetId, Class<T> type) {
    return getEventParameter(widgetId, type);
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> getLabeledInputValues(String widgetId, Class<T> type, boolean skipEmpty) {
    HttpServletRequest request = BaseApplication.getRequest();
    String[] values = request == null ? null : request.getParameterValues(widgetId);
    if (values == null) {
      return null;
    }
    List<T> result = new ArrayList<T>();
    TypeConvertManager convertManager = TypeConvertManager.getInstance();
    for (String value : values) {
      T converted = (T) convertManager.fromString(value, type.getName());
      if (converted != null || !skipEmpty) {
        result.add(converted);
      }
    }
    return result;
  }

  public static ResponseAction getRedirectResponseAction(String url) {
    return ResponseFactory.getInstance().getRedirectResponse(url);
  }
}
