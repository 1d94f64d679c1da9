/*
 * Finds a keyword value by tokenizing a key, walking the prefix tree stored under a tree key, and
 * returning the first value that is of the requested class and wraps an equal value. It also
 * supplies the fixed field names for summary and description.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;

import org.jetbrains.annotations.Nullable;

public class FieldValueUtil {

  @Nullable
  public static IFieldValue findKeyWord(IPrefixTrees keyWordBundle, final Class<? extends IFieldValue> clazz, final String key, String treeKey, final Object value) {
    IFieldValue filterField = null;
    // A null key skips the tree lookup entirely and yields null.
    if (key != null) {
      final IPredicate<IFieldValue> predicate = new IPredicate<IFieldValue>() {
        @Override
        public boolean matches(IFieldValue v) {
          boolean result = false;
          if (clazz.isInstance(v)) {
            result = isEqual(value, v.getFieldValue());
          }
          return result;
        }
      };
      // The callback gets the tree registered under treeKey; if that tree is null, the lookup
      // result is null.
      filterField = (IFieldValue) keyWordBundle.read(treeKey, new _FunctionTypes._return_P1_E0<IFieldValue, PrefixIterable>() {
        public IFieldValue invoke(PrefixIterable prefixTree) {
          IFieldValue result = null;
          if (prefixTree != null) {
            PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
            List<Word> words = Tokenizer.toWords(key, true, false);
            if (ListSequence.fromList(words).isNotEmpty()) {
              // The word range runs from index 0 to the last word, so the whole tokenized key must
              // match a path in the tree.
              WordsIterable wordsIterable = new WordsIterable(words, 0, ListSequence.fromList(words).count() - 1);
              if (iterator.move(wordsIterable)) {
                // Only reached when the iterator can follow every word; among the values stored
                // there, the predicate picks one of the right class with an equal wrapped value.
                result = (IFieldValue) Sequence.fromIterable(iterator.getValues(predicate)).first();
              }
            }
          }
          return result;
        }
      });
    }
    return filterField;
  }

  public static String getSummaryField() {
    return "summary";
  }

  public static String getDescriptionField() {
    return "description";
  }

  private static boolean isEqual(Object left, Object right) {
    // Null-safe equality: two nulls are equal, and null never equals a non-null value.
    return left != null ?
        left.equals(right) :
        left == right;
  }

  private static final String DESCRIPTION_PREFIX = "description";
  private static final String SUMMARY_PREFIX = "summary";
}
