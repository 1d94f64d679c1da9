// Stand-in for the webr page framework: a named URL query parameter whose value is written by the TypeConvertManager.
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class QueryParameter {
  private final String name;
  private final String value;

  public QueryParameter(String name, Object value, TypeConvertManager convertManager) {
    this(name, convertManager.toString(value));
  }

  private QueryParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public static QueryParameter newQueryParameter(String name, String value) {
    return new QueryParameter(name, value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
