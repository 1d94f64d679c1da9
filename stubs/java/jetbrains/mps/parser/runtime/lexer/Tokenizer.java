// Stand-in for the MPS parser runtime: splits a text into words (runs of letters and digits; with
// keepPunctuation also runs of other non-blank characters).
package jetbrains.mps.parser.runtime.lexer;

import java.util.ArrayList;
import java.util.List;

public class Tokenizer {
  private Tokenizer() {
  }

  public static List<Word> toWords(String text, boolean toLowerCase, boolean keepPunctuation) {
    List<Word> words = new ArrayList<Word>();
    int i = 0;
    int n = text.length();
    while (i < n) {
      char c = text.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        int start = i;
        while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || isInnerJoiner(text, i))) {
          i++;
        }
        add(words, text.substring(start, i), start, toLowerCase);
      } else if (keepPunctuation && !(Character.isWhitespace(c))) {
        int start = i;
        while (i < n && !(Character.isWhitespace(text.charAt(i))) && !(Character.isLetterOrDigit(text.charAt(i)))) {
          i++;
        }
        add(words, text.substring(start, i), start, toLowerCase);
      } else {
        i++;
      }
    }
    return words;
  }

  private static boolean isInnerJoiner(String text, int i) {
    // "DEMO-12", "o'clock", "v1.2": a joiner between two letters or digits stays in the word
    char c = text.charAt(i);
    return (c == '-' || c == '\'' || c == '.' || c == '_') && i + 1 < text.length() && Character.isLetterOrDigit(text.charAt(i + 1));
  }

  private static void add(List<Word> words, String text, int start, boolean toLowerCase) {
    words.add(new Word(toLowerCase ? text.toLowerCase() : text, start));
  }
}
