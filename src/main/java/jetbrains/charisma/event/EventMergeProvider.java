package jetbrains.charisma.event;

public interface EventMergeProvider {
  long getMergeIdleTime();
}
