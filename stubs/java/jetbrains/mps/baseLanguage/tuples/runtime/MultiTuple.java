// Stand-in for the MPS tuples runtime: mutable tuples (named tuples of the project extend them); the
// one-argument accessors set an element and return the value set.
package jetbrains.mps.baseLanguage.tuples.runtime;

@SuppressWarnings("unchecked")
public class MultiTuple {
  private MultiTuple() {
  }

  public static <A, B> Tuples._2<A, B> from(A a, B b) {
    return new _2<A, B>(new Object[]{a, b});
  }

  public static class _2<A, B> implements Tuples._2<A, B> {
    private final Object[] values = new Object[2];

    public _2() {
    }

    public _2(Object[] values) {
      System.arraycopy(values, 0, this.values, 0, 2);
    }

    public A _0() {
      return (A) values[0];
    }

    public B _1() {
      return (B) values[1];
    }

    public A _0(A value) {
      return (A) (values[0] = value);
    }

    public B _1(B value) {
      return (B) (values[1] = value);
    }

    public _2<A, B> assign(Tuples._2<? extends A, ? extends B> from) {
      _0(from._0());
      _1(from._1());
      return this;
    }
  }

  public static class _4<A, B, C, D> implements Tuples._4<A, B, C, D> {
    private final Object[] values = new Object[4];

    public _4() {
    }

    public _4(Object[] values) {
      System.arraycopy(values, 0, this.values, 0, 4);
    }

    public A _0() {
      return (A) values[0];
    }

    public B _1() {
      return (B) values[1];
    }

    public C _2() {
      return (C) values[2];
    }

    public D _3() {
      return (D) values[3];
    }

    public A _0(A value) {
      return (A) (values[0] = value);
    }

    public B _1(B value) {
      return (B) (values[1] = value);
    }

    public C _2(C value) {
      return (C) (values[2] = value);
    }

    public D _3(D value) {
      return (D) (values[3] = value);
    }

    public _4<A, B, C, D> assign(Tuples._4<? extends A, ? extends B, ? extends C, ? extends D> from) {
      _0(from._0());
      _1(from._1());
      _2(from._2());
      _3(from._3());
      return this;
    }
  }
}
