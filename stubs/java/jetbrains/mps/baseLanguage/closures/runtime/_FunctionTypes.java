// Stand-in for the MPS closures runtime: the function types of closures (_return_/_void_, P = parameters, E = exceptions).
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
  private _FunctionTypes() {
  }

  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }

  public interface _return_P2_E0<R, P1, P2> {
    R invoke(P1 p1, P2 p2);
  }

  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P0_E1<E1 extends Throwable> {
    void invoke() throws E1;
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  public interface _void_P2_E0<P1, P2> {
    void invoke(P1 p1, P2 p2);
  }
}
