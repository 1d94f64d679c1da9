// Stand-in for the MPS collections runtime: the operations on a sequence. Results are lazy and
// re-iterable: each iterator() runs the operation again over the current source.
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface ISequence<T> extends Iterable<T> {

  default ISequence<T> where(final IWhereFilter<? super T> filter) {
    return () -> Sequence.stream(this).filter(filter::accept).iterator();
  }

  default ISequence<T> where(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super T> condition) {
    return () -> Sequence.stream(this).filter(it -> Boolean.TRUE.equals(condition.invoke(it))).iterator();
  }

  default <U> ISequence<U> select(final ISelector<? super T, ? extends U> selector) {
    return () -> Sequence.stream(this).<U>map(selector::select).iterator();
  }

  default <U> ISequence<U> translate(final ITranslator2<? super T, ? extends U> translator) {
    return () -> Sequence.stream(this).<U>flatMap(it -> Sequence.stream(translator.translate(it))).iterator();
  }

  default ISequence<T> sort(final ISelector<? super T, ? extends Comparable<?>> selector, boolean ascending) {
    return sort(Comparator.comparing(selector::select, Sequence.NATURAL), ascending);
  }

  default ISequence<T> sort(final Comparator<? super T> comparator, final boolean ascending) {
    return () -> {
      List<T> sorted = new ArrayList<T>(toListSequence());
      sorted.sort(ascending ? comparator : comparator.reversed());
      return sorted.iterator();
    };
  }

  default ISequence<T> concat(final Iterable<? extends T> other) {
    return () -> Stream.<T>concat(Sequence.stream(this), Sequence.stream(other)).iterator();
  }

  default ISequence<T> subtract(final Iterable<?> other) {
    return () -> {
      Set<Object> removed = new HashSet<Object>();
      Sequence.stream(other).forEach(removed::add);
      return Sequence.stream(this).filter(it -> !removed.contains(it)).iterator();
    };
  }

  default ISequence<T> distinct() {
    return () -> Sequence.stream(this).distinct().iterator();
  }

  default ISequence<T> take(final int length) {
    return () -> Sequence.stream(this).limit(Math.max(0, length)).iterator();
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T it : this) {
      visitor.visit(it);
    }
  }

  default <S> S foldLeft(S seed, ILeftCombinator<? super T, S> combinator) {
    S result = seed;
    for (T it : this) {
      result = combinator.combine(result, it);
    }
    return result;
  }

  default T findFirst(IWhereFilter<? super T> filter) {
    for (T it : this) {
      if (filter.accept(it)) {
        return it;
      }
    }
    return null;
  }

  default boolean any(IWhereFilter<? super T> filter) {
    return Sequence.stream(this).anyMatch(filter::accept);
  }

  default boolean all(IWhereFilter<? super T> filter) {
    return Sequence.stream(this).allMatch(filter::accept);
  }

  default boolean all(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> condition) {
    return Sequence.stream(this).allMatch(it -> Boolean.TRUE.equals(condition.invoke(it)));
  }

  default boolean contains(Object element) {
    return Sequence.stream(this).anyMatch(it -> it == null ? element == null : it.equals(element));
  }

  default T first() {
    Iterator<T> iterator = iterator();
    return iterator.hasNext() ? iterator.next() : null;
  }

  default int count() {
    return (int) Sequence.stream(this).count();
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default IListSequence<T> toListSequence() {
    List<T> list = new ArrayList<T>();
    for (T it : this) {
      list.add(it);
    }
    return ListSequence.fromList(list);
  }

  @SuppressWarnings("unchecked")
  default T[] toGenericArray(Class<T> elementClass) {
    return toListSequence().toArray((T[]) Array.newInstance(elementClass, 0));
  }
}
