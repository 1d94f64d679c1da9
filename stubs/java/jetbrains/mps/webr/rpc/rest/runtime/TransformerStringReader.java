// Stand-in for the webr REST runtime: a named conversion of a path parameter string into a value (an entity).
package jetbrains.mps.webr.rpc.rest.runtime;

public abstract class TransformerStringReader<T> {
  private final String name;

  public TransformerStringReader(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract T fromString(String value);
}
