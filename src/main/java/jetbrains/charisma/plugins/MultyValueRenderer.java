/*
 * Renders a multi-valued field by delegating each value to a SortableValueRenderer and joining the
 * results with a localized delimiter. Values are ordered either by their wrapped names or by the
 * single renderer's own sort.
 */
package jetbrains.charisma.plugins;

import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public class MultyValueRenderer<T extends Entity> extends FieldValueRenderer<Iterable<T>> {

  private SortableValueRenderer<T> singleValueRenderer;

  public MultyValueRenderer(SortableValueRenderer<T> singleValueRenderer) {
    // The text shown for an empty value is taken from the single-value renderer, so both show the
    // same text.
    super(singleValueRenderer.nullValueText);
    this.singleValueRenderer = singleValueRenderer;
  }

  @Override
  public String getPresentation(Iterable<T> value, DetalizationLevel detalizationLevel) {
    return super.getPresentation(value, detalizationLevel);
  }

  public String renderValue(final Iterable<T> value, final DetalizationLevel level) {
    // An empty iterable yields nullValueText, and no delimiter is looked up.
    if (Sequence.fromIterable(value).isEmpty()) {
      return nullValueText;
    }
    String delimiter = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MultyValueRenderer.", new Object[0]);
    // Eager path: values are wrapped with names, sorted by name when there are two or more, and
    // the names are joined. Names "b" and "a" give "a", then the delimiter, then "b".
    if (singleValueRenderer.isEagerSortSupported(level)) {

      List<NamedEntity<T>> allValues = singleValueRenderer.wrapValuesForEagerSort(value);
      if (allValues.size() > 1) {
        Collections.sort(allValues);
      }
      Iterable<NamedEntity<T>> v = allValues;
      return IterableUtils.join(Sequence.fromIterable(v).select(new ISelector<NamedEntity<T>, String>() {
        public String select(NamedEntity<T> it) {
          return it.name;
        }
      }), delimiter);
    } else {
      // Otherwise each value is rendered individually, in the order returned by the single
      // renderer's sort.
      return IterableUtils.join(Sequence.fromIterable(singleValueRenderer.sort(value)).select(new ISelector<T, String>() {
        public String select(T it) {
          return singleValueRenderer.renderValue(it, level);
        }
      }), delimiter);
    }
  }
}
