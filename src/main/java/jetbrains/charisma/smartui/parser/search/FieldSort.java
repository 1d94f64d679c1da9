/*
 * Sorts issues by a field's sort key in one direction. An explicit direction wins; otherwise the
 * field's default decides. Issues with a null key go after all others in either direction.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;

/**
 * Sorting by a field, ascending or descending (null: the field's own direction, descending for times and counts).
 */
public class FieldSort implements SortProperty {
  private final IField field;
  private final boolean ascending;

  public FieldSort(IField field, Boolean ascending) {
    this.field = field;
    // A null argument takes the opposite of isDescendingByDefault(): a default-descending field
    // sorts descending.
    this.ascending = ascending != null ? ascending : !(((QueryField) field).isDescendingByDefault());
  }

  public IField getField() {
    return field;
  }

  public String getSortDirectionString() {
    return ascending ? " asc" : " desc";
  }

  public Comparator<Entity> comparator() {
    final QueryField queryField = (QueryField) field;
    Comparator<Entity> comparator = new Comparator<Entity>() {
      @SuppressWarnings("unchecked")
      public int compare(Entity a, Entity b) {
        Comparable x = queryField.getSortKey(a);
        Comparable y = queryField.getSortKey(b);
        // issues without a value come last either way
        if (x == null || y == null) {
          // For example, a null key against "A" returns 1, so the null goes after it whether the
          // sort is ascending or descending; two nulls compare equal.
          return x == y ? 0 : (x == null ? 1 : -1);
        }
        return ascending ? x.compareTo(y) : y.compareTo(x);
      }
    };
    return comparator;
  }

  /**
   * Copies the issues into a list and sorts it with Collections.sort, which is stable, so issues
   * with equal keys keep their input order.
   */
  public Iterable<Entity> sort(Iterable<Entity> issues, @NotNull IContext context) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity issue : issues) {
      result.add(issue);
    }
    Collections.sort(result, comparator());
    return result;
  }

  public boolean equals(Object o) {
    return o instanceof FieldSort && field.equals(((FieldSort) o).field) && ascending == ((FieldSort) o).ascending;
  }

  /**
   * Matches equals: the field's hash doubled, plus 1 for ascending, so the two directions of one
   * field hash differently.
   */
  public int hashCode() {
    return field.hashCode() * 2 + (ascending ? 1 : 0);
  }
}
