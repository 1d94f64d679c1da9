/*
 * Base renderer for single entity values that tells MultyValueRenderer how to order several
 * values.
 */
package jetbrains.charisma.plugins;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public abstract class SortableValueRenderer<T extends Entity> extends FieldValueRenderer<T> {
  public SortableValueRenderer(String nullValueText) {
    super(nullValueText);
  }

    /**
     * Default false sends MultyValueRenderer down the per-value sort-and-render path.
     */
    protected boolean isEagerSortSupported(DetalizationLevel detalizationLevel) {
      return false;
    }

    /**
     * Default keeps the input order unchanged.
     */
    protected Iterable<T> sort(Iterable<T> values){
      return values;
    }

    /**
     * Only called when isEagerSortSupported returns true.
     */
    protected abstract List<NamedEntity<T>> wrapValuesForEagerSort(Iterable<T> values);
}
