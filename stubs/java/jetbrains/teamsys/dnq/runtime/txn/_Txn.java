// Stand-in for the maker's transient store: runs closures in a transaction. run/eval join the thread's session,
// or open one committed at the end; runNew/evalNew always open their own session (the thread's session is
// resumed afterwards). A session opened here is aborted when the closure throws.
package jetbrains.teamsys.dnq.runtime.txn;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class _Txn {
  private _Txn() {
  }

  private interface Body<T, E extends Throwable> {
    T invoke() throws E;
  }

  private static <T, E extends Throwable> T execute(boolean newSession, Body<T, E> body) throws E {
    TransientEntityStoreImpl store = TransientEntityStoreImpl.get();
    if (!newSession && store.getThreadSession() != null) {
      return body.invoke();
    }
    TransientSessionImpl session = store.beginSession(false);
    try {
      T result = body.invoke();
      session.commit();
      return result;
    } finally {
      session.abort();
    }
  }

  public static void run(final _FunctionTypes._void_P0_E0 closure) {
    execute(false, () -> {
      closure.invoke();
      return null;
    });
  }

  public static <E extends Throwable> void run(final _FunctionTypes._void_P0_E1<E> closure) throws E {
    _Txn.<Object, E>execute(false, () -> {
      closure.invoke();
      return null;
    });
  }

  public static void runNew(final _FunctionTypes._void_P0_E0 closure) {
    execute(true, () -> {
      closure.invoke();
      return null;
    });
  }

  public static <T> T eval(final _FunctionTypes._return_P0_E0<T> closure) {
    return execute(false, closure::invoke);
  }

  public static <T> T evalNew(final _FunctionTypes._return_P0_E0<T> closure) {
    return execute(true, closure::invoke);
  }
}
