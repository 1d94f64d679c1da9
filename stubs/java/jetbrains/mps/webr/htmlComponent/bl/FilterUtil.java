// Stand-in for the webr html components: the window [from, to) of a paged list of a combo box.
package jetbrains.mps.webr.htmlComponent.bl;

public class FilterUtil {
  private FilterUtil() {
  }

  public static int skip(Integer skip, int size, int step) {
    int start = skip == null || skip < 0 ? 0 : skip;
    return (int) Math.min((long) start + step, size);
  }

  public static int substract(int to, int step) {
    return Math.max(0, to - step);
  }
}
