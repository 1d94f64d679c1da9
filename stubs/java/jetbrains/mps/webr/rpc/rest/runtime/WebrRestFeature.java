// Stand-in for the webr REST runtime: registers with Jersey the store session of @Transactional resources, the
// @Transformer parameter conversion by the application's readers (TransformerStringReader subclasses under the base
// package) and the HTTP statuses of the REST exceptions and of broken constraints.
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalFilter;
import jetbrains.mps.webr.rpc.rest.provider.exception.ConstraintsValidationExceptionMapper;
import jetbrains.mps.webr.rpc.rest.provider.exception.WebrRestExceptionMapper;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class WebrRestFeature implements Feature {
  private final String basePackage;

  public WebrRestFeature(String basePackage) {
    this.basePackage = basePackage;
  }

  public boolean configure(FeatureContext context) {
    List<TransformerStringReader<?>> readers = new ArrayList<TransformerStringReader<?>>();
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AssignableTypeFilter(TransformerStringReader.class));
    for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
      try {
        readers.add((TransformerStringReader<?>) Class.forName(candidate.getBeanClassName()).getConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Can't create " + candidate.getBeanClassName(), e);
      }
    }
    context.register(TransactionalFilter.class);
    context.register(new TransformerParamConverterProvider(readers));
    context.register(WebrRestExceptionMapper.class);
    context.register(ConstraintsValidationExceptionMapper.class);
    return true;
  }
}
