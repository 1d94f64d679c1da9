// Stand-in for the webr html components: the attributes that tie an element to its template component (tc: the
// component's path; cp: the component's call parameter), and the parameters (p0, p1, ...) of the element an event
// was posted from.
package jetbrains.mps.webr.htmlComponent.runtime;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  private HtmlComponentUtil() {
  }

  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
    TemplateComponent component = builderContext.getCurrentTemplateComponent();
    if (component == null) {
      return;
    }
    builderContext.append(" tc=\"" + HtmlStringUtil.html(component.getFullPath()) + "\"");
    if (component.getCallParam() != null) {
      builderContext.append(" cp=\"" + HtmlStringUtil.html(TypeConvertManager.getInstance().toString(component.getCallParam())) + "\"");
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T getParameter(int index, Class<T> type) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    String value = request.getParameter("p" + index);
    if (value == null && index == 0) {
      value = request.getParameter("cp");
    }
    return (T) TypeConvertManager.getInstance().fromString(value, type.getName());
  }
}
