/*
 * Contract for an object that is started with a pause period and later stopped.
 */
package jetbrains.charisma.smartui.watchFolder;

import org.joda.time.Period;

public interface TimerControlledObject {
  void start(Period pausePeriod);

  void stop();
}
