// Stand-in for the webr page framework: a converter of the values of one class to and from strings, registered
// with the TypeConvertManager.
package jetbrains.mps.webr.runtime.converter;

public abstract class FixedClassConverter {
  private final Class<?> convertedClass;

  public FixedClassConverter(Class<?> convertedClass) {
    this.convertedClass = convertedClass;
  }

  public Class<?> getConvertedClass() {
    return convertedClass;
  }

  public abstract String toString(Object value);

  public abstract Object fromString(String typeName, String valueAsString);
}
