// Stand-in for the webr REST runtime: a resource method parameter converted from its string by the
// TransformerStringReader registered under this name (see TransformerParamConverterProvider).
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Transformer {
  String value();
}
