// Stand-in for the MPS closures runtime: mutable holders for local variables that closures change.
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  private Wrappers() {
  }

  public static class _T<T> {
    public T value;

    public _T() {
    }

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _boolean {
    public boolean value;

    public _boolean() {
    }

    public _boolean(boolean value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int() {
    }

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _long {
    public long value;

    public _long(long value) {
      this.value = value;
    }
  }
}
