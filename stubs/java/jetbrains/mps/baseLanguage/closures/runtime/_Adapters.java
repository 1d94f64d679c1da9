// Stand-in for the MPS closures runtime: adapters between function types.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _Adapters {
  private _Adapters() {
  }

  // runs a function for its effect and drops the result
  public static class _return_P1_E0_to__void_P1_E0_adapter<P1> implements _FunctionTypes._void_P1_E0<P1> {
    private final _FunctionTypes._return_P1_E0<?, ? super P1> function;

    public _return_P1_E0_to__void_P1_E0_adapter(_FunctionTypes._return_P1_E0<?, ? super P1> function) {
      this.function = function;
    }

    public void invoke(P1 p1) {
      function.invoke(p1);
    }
  }
}
