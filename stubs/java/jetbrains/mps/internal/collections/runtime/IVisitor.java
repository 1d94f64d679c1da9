// Stand-in for the MPS collections runtime: called on each element by visitAll.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
