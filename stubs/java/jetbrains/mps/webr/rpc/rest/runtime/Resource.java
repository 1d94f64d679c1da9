// Stand-in for the webr REST runtime: marks the classes that are REST resources (JAX-RS @Path classes under /rest).
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}
