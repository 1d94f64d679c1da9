// Stand-in for the MPS tuples runtime: the read side of tuples of 2 and 4 elements.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class Tuples {
  private Tuples() {
  }

  public interface _2<A, B> {
    A _0();

    B _1();
  }

  public interface _4<A, B, C, D> {
    A _0();

    B _1();

    C _2();

    D _3();
  }
}
