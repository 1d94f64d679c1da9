// Stand-in for the webr REST runtime: a JAX-RS ParamConverterProvider for the parameters annotated @Transformer("name"),
// converted by the TransformerStringReader of that name.
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class TransformerParamConverterProvider implements ParamConverterProvider {
  private final Map<String, TransformerStringReader<?>> readers = new HashMap<String, TransformerStringReader<?>>();

  public TransformerParamConverterProvider(Collection<? extends TransformerStringReader<?>> readerList) {
    for (TransformerStringReader<?> reader : readerList) {
      readers.put(reader.getName(), reader);
    }
  }

  public <T> ParamConverter<T> getConverter(final Class<T> rawType, Type genericType, Annotation[] annotations) {
    for (Annotation annotation : annotations) {
      if (annotation instanceof Transformer) {
        final TransformerStringReader<?> reader = readers.get(((Transformer) annotation).value());
        if (reader == null) {
          throw new IllegalStateException("No TransformerStringReader named " + ((Transformer) annotation).value());
        }
        return new ParamConverter<T>() {
          public T fromString(String value) {
            return rawType.cast(reader.fromString(value));
          }

          public String toString(T value) {
            return TypeConvertManager.getInstance().toString(value);
          }
        };
      }
    }
    return null;
  }
}
