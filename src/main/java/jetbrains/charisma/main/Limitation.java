/*
 * Holds a titled usage count against a maximum. A maximum equal to noMaxValue means the limit is
 * unlimited.
 */
package jetbrains.charisma.main;

public class Limitation {
  private String title;
  private long current;
  protected long max;
  private long noMaxValue;
  /**
   * The value -2 marks the percent as not yet computed. The first getPercent call stores its
   * result, so a later setMax does not change what getPercent returns.
   */
  private float percent = -2;

  public Limitation() {
  }

  public Limitation(String title, long current, long max, long noMaxValue) {
    this.title = title;
    this.current = current;
    this.max = max;
    this.noMaxValue = noMaxValue;
  }

  /**
   * Returns current/max as a fraction, for example 30 of 120 gives 0.25. When max is 0 it returns
   * -1.
   */
  public float getPercent() {
    if (percent == -2) {
      float res = -1;
      if (max != 0) {
        res = 1f * current / max;
      }
      percent = res;
      return res;
    }

    return percent;
  }

  public String getPresenation(long value) {
    return String.valueOf(value);
  }

  public boolean isLimited() {
    return max != noMaxValue;
  }

  @Deprecated
  public void setLimited(boolean limited) {
  }

  public String getTitle() {
    return title;
  }

  public long getCurrent() {
    return current;
  }

  public long getMax() {
    return max;
  }

  public void setMax(String value) {
    try {
      this.max = Long.parseLong(value);
    } catch (NumberFormatException e) {
      // Text that is not a whole number, including null, sets the maximum to Long.MAX_VALUE.
      this.max = Long.MAX_VALUE;
    }
  }
}
