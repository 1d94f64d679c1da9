package jetbrains.charisma.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Priority;
import javax.ws.rs.NameBinding;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.context.StatefulWebrContext;

/**
 * The calls of an annotated resource keep what they change (e.g. a reorder) in a StatefulWebrContext of the request,
 * for the listeners that run when the call's store session is saved.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface HasStatefulWebrContext {

  // runs before the store session is opened and after it is saved
  @Provider
  @HasStatefulWebrContext
  @Priority(Priorities.USER - 1)
  class Filter implements ContainerRequestFilter, ContainerResponseFilter {
    public void filter(ContainerRequestContext request) {
      ContextProvider.setContext(new StatefulWebrContext());
    }

    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
      ContextProvider.unsetContext();
    }
  }
}
