// Stand-in for the webr page framework: builds the names of inputs and the ids of elements from a base name and
// parameters ("name_param1_param2", parameters written by the TypeConvertManager).
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class ParameterUtil {
  private ParameterUtil() {
  }

  public static String getParameterString(String name, Object... params) {
    if (params == null || params.length == 0) {
      return name;
    }
    StringBuilder result = new StringBuilder(name);
    TypeConvertManager convertManager = TypeConvertManager.getInstance();
    for (Object param : params) {
      String text = convertManager.toString(param);
      result.append('_').append(text == null ? "" : text);
    }
    return result.toString();
  }

  public static String getParameterStringWithPost(String name, boolean post, Object... params) {
    return getParameterString(name, params);
  }

  public static String getParameterStringWithPostDirect(String name, Object... params) {
    return getParameterString(name, params);
  }

  public static String getHtmlComponentId(String name) {
    return getParameterString("id", name);
  }

  public static String wrapPasswordValue(Object value) {
    return value == null ? "" : String.valueOf(value);
  }
}
