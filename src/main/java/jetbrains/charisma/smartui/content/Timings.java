/*
 * Records the nanoseconds elapsed between named checkpoints, each measured from construction or
 * from the previous checkpoint, and keeps them in insertion order. getTotal sums them, and
 * formatNanos prints milliseconds to two decimals, so 1234567 becomes "1.23".
 */
package jetbrains.charisma.smartui.content;

import java.util.LinkedHashMap;
import java.util.Map;

public class Timings {
  private Map<String, Long> data = new LinkedHashMap<String, Long>();
  private long lastEncounter;

  public Timings() {
    lastEncounter = System.nanoTime();
  }

  public void checkpoint(String title) {
    long nextEncounter = System.nanoTime();
    // A repeated title overwrites its earlier interval but keeps its first position, so that
    // earlier time drops out of getTotal.
    data.put(title, nextEncounter - lastEncounter);
    lastEncounter = nextEncounter;
  }

  public long getTotal() {
    long total = 0;
    for (long value : data.values()) total += value;
    return total;
  }

  public Map<String, Long> getData() {
    return data;
  }

  public static String formatNanos(long nanos) {
    return String.format("%.2f", (nanos / 1e6));
  }
}
