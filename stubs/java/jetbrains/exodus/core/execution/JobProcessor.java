// Stand-in for the maker's job execution: runs queued jobs on its own daemon threads, now or after a delay.
package jetbrains.exodus.core.execution;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class JobProcessor {
  private final ScheduledExecutorService executor;
  private final Set<Thread> threads = ConcurrentHashMap.newKeySet();

  public JobProcessor(final String name, int threadCount) {
    final AtomicInteger number = new AtomicInteger();
    executor = Executors.newScheduledThreadPool(threadCount, runnable -> {
      Thread thread = new Thread(() -> {
        threads.add(Thread.currentThread());
        runnable.run();
      }, name + "-" + number.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Jobs equal to one already waiting are queued and run again here, whereas Xodus skips queueing
   * a job equal to one still in its queue.
   */
  public void queue(Job job) {
    queueIn(job, 0);
  }

  public void queueIn(Job job, long delayMillis) {
    if (!executor.isShutdown()) {
      executor.schedule(job::run, delayMillis, TimeUnit.MILLISECONDS);
    }
  }

  public boolean isDispatcherThread() {
    return threads.contains(Thread.currentThread());
  }

  public void finish() {
    executor.shutdownNow();
  }
}
