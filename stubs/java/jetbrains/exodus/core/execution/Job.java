// Stand-in for the maker's job execution: a unit of work run by a JobProcessor; a job made with a processor is
// queued on it at once.
package jetbrains.exodus.core.execution;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Job {
  protected static Log log = LogFactory.getLog(Job.class);

  protected Job() {
  }

  protected Job(JobProcessor processor) {
    processor.queue(this);
  }

  protected abstract void execute() throws Throwable;

  public String getName() {
    return getClass().getName();
  }

  public String getGroup() {
    return getClass().getName();
  }

  void run() {
    try {
      execute();
    } catch (Throwable t) {
      log.error("Job " + getName() + " failed", t);
    }
  }
}
