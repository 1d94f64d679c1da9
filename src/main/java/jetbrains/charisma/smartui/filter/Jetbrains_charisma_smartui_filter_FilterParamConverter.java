/*
 * Turns a FilterParam into its id and back. Parsing looks the id up in the session map kept by
 * FilterService, so a param can only be restored after setFilters has stored it.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_charisma_smartui_filter_FilterParamConverter extends FixedClassConverter {
  public Jetbrains_charisma_smartui_filter_FilterParamConverter() {
    super(FilterParam.class);
  }

  public String toString(Object value) {
    return doToString(((FilterParam) value));
  }

  private String doToString(FilterParam value) {
    return value.getId();
  }

  public Object fromString(String typeName, String valueAsString) {
    // An empty string is treated like null and yields null.
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }
    // try the text after each underscore, starting from the last one, until it names a stored filter
    List<Integer> indexes = ListSequence.fromList(new ArrayList<Integer>());
    // The condition index > 0 skips an underscore at position 0. For "a_b_State$42" this collects
    // 1 and 3; 3 is tried first, giving "State$42", and then "b_State$42".
    for (int index = valueAsString.indexOf("_"); index > 0; index = valueAsString.indexOf("_", index + 1)) {
      ListSequence.fromList(indexes).addElement(index);
    }
    for (Integer i : ListSequence.fromList(indexes).reversedList()) {
      final int matchIndex = i;
      String param = valueAsString.substring(matchIndex + 1);
      final FilterParam filterParam = FilterService.getFilterParam(param);
      if (filterParam != null) {
        return filterParam;
      }
    }
    return null;
  }
}
