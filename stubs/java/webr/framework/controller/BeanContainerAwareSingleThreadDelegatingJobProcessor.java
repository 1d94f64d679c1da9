// Stand-in for the webr page framework: a job processor with one thread that runs each job with the "webLocal"
// bean container of the thread that queued it (so a job acts in the session of the user whose request queued it).
package webr.framework.controller;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;

public class BeanContainerAwareSingleThreadDelegatingJobProcessor extends JobProcessor {
  public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name) {
    super(name, 1);
  }

  public void queueIn(Job job, long delayMillis) {
    final BeanContainer container = WebLocalScope.getNullableContainer();
    // the only thread runs jobs of equal time in queue order: this one sets the container the next job runs with
    super.queueIn(new Job() {
      protected void execute() {
        if (container == null) {
          WebLocalScope.removeLocalBeanContainer();
        } else {
          WebLocalScope.setLocalBeanContainer(container);
        }
      }
    }, delayMillis);
    super.queueIn(job, delayMillis);
  }
}
