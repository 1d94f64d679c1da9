// Stand-in for the maker's store utilities: shares equal strings.
package jetbrains.exodus.util;

public class StringInterner {
  private StringInterner() {
  }

  public static String intern(String s) {
    return s == null ? null : s.intern();
  }
}
