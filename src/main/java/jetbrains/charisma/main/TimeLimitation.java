/*
 * Time limit that reports itself perpetual when its maximum is Long.MAX_VALUE, which setMax also
 * gives for unparsable text.
 */
package jetbrains.charisma.main;

public class TimeLimitation extends Limitation {
  public TimeLimitation() {
  }

  public TimeLimitation(String title, long current, long max, long noMaxValue) {
    super(title, current, max, noMaxValue);
  }

  public boolean getPerpetual() {
    return max == Long.MAX_VALUE;
  }
}
