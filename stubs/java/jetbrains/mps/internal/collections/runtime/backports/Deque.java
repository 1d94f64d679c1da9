// Stand-in for the MPS collections runtime: the deque type (the one of java.util).
package jetbrains.mps.internal.collections.runtime.backports;

public interface Deque<T> extends java.util.Deque<T> {
}
