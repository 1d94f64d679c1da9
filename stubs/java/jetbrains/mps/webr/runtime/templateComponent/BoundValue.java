// Stand-in for the webr page framework: an input value bound to template state; when the page posts the input,
// its populator reads the posted value (converted by the TypeConvertManager) back into that state.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class BoundValue<T> extends InputValue {
  private final ValuePopulator populator;

  public BoundValue(T value, ValuePopulator populator) {
    super(value);
    this.populator = populator;
  }

  public static <T> BoundValue<T> create(T value, ValuePopulator populator) {
    return new BoundValue<T>(value, populator);
  }

  @SuppressWarnings("unchecked")
  public <V> V getParameterValue(Class<V> type) {
    String[] posted = getPostedValues();
    String value = posted == null || posted.length == 0 ? null : posted[0];
    return (V) TypeConvertManager.getInstance().fromString(value, type.getName());
  }

  @SuppressWarnings("unchecked")
  public <V> Iterable<V> getParameterValues(Class<V> type) {
    List<V> result = new ArrayList<V>();
    String[] posted = getPostedValues();
    if (posted != null) {
      TypeConvertManager convertManager = TypeConvertManager.getInstance();
      for (String value : posted) {
        if (value.length() > 0) {
          V converted = (V) convertManager.fromString(value, type.getName());
          if (converted != null) {
            result.add(converted);
          }
        }
      }
    }
    return result;
  }

  void populate(String[] posted, final TemplateComponent component) {
    super.populate(posted, component);
    populator.populate(this, new ITemplateComponentProvider() {
      public TemplateComponent getCurrentTemplateComponent() {
        return component;
      }
    });
  }
}
