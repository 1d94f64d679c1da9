// Stand-in for the webr REST runtime: registers with Jersey the store session of @Transactional resources, the
// @Transformer parameter conversion by the given readers and the HTTP statuses of the REST exceptions.
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.Collection;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalFilter;
import jetbrains.mps.webr.rpc.rest.provider.exception.WebrRestExceptionMapper;

public class WebrRestFeature implements Feature {
  private final Collection<? extends TransformerStringReader<?>> readers;

  public WebrRestFeature(Collection<? extends TransformerStringReader<?>> readers) {
    this.readers = readers;
  }

  public boolean configure(FeatureContext context) {
    context.register(TransactionalFilter.class);
    context.register(new TransformerParamConverterProvider(readers));
    context.register(WebrRestExceptionMapper.class);
    return true;
  }
}
