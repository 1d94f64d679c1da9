/*
 * Base for serializable caches of recent queries that turn query text and a caret position into
 * suggestions.
 */
package jetbrains.charisma.smartui.persistent;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.mps.parser.runtime.base.SuggestItem;

public abstract class RecentQueryCache implements Serializable {

  public static final int MAX_SAVED_QUERIES = 10;
  protected final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

  /**
   * Runs the subclass's prepareSuggestItems while holding the read lock, so several callers can
   * build suggestions at the same time.
   */
  public Iterable<SuggestItem> getSuggests(String query, int caret) {
    final Lock readLock = readWriteLock.readLock();
    try {
      readLock.lock();
      return prepareSuggestItems(query, caret);
    } finally {
      readLock.unlock();
    }
  }
  
  protected abstract Iterable<SuggestItem> prepareSuggestItems(String query, int caret);
}
