// Stand-in for the MPS collections runtime: a linked-list deque that is also its own deque sequence.
package jetbrains.mps.internal.collections.runtime.backports;

import jetbrains.mps.internal.collections.runtime.IDequeSequence;

public class LinkedList<T> extends java.util.LinkedList<T> implements IDequeSequence<T> {
}
