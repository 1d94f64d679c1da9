// Stand-in for the maker's job execution: a job processor with several threads.
package jetbrains.exodus.core.execution;

public class MultiThreadDelegatingJobProcessor extends JobProcessor {
  public MultiThreadDelegatingJobProcessor(String name, int threadCount) {
    super(name, threadCount);
  }
}
