/*
 * Runs each task in two hops: execute submits a wrapper to the rule executor, and when that
 * wrapper runs it submits the original task to the Quartz job executor. Both executors are
 * injected through setters and must be set before execute is called. The job executor field is
 * read only when the wrapper runs.
 */
package jetbrains.charisma.persistent;

import java.util.concurrent.Executor;

public class QuartzThreadExecutor implements Executor {

  private Executor myAsyncRuleExecutor;
  private Executor myAsyncQuartzJobExecutor;

  @Override
  public void execute(final Runnable runnable) {
    getAsyncRuleExecutor().execute(new Runnable() {
      @Override
      public void run() {
        getAsyncQuartzJobExecutor().execute(runnable);
      }
    });
  }

  public Executor getAsyncRuleExecutor() {
    return myAsyncRuleExecutor;
  }

  public void setAsyncRuleExecutor(Executor asyncRuleExecutor) {
    myAsyncRuleExecutor = asyncRuleExecutor;
  }

  public Executor getAsyncQuartzJobExecutor() {
    return myAsyncQuartzJobExecutor;
  }

  public void setAsyncQuartzJobExecutor(Executor asyncQuartzJobExecutor) {
    myAsyncQuartzJobExecutor = asyncQuartzJobExecutor;
  }
}
