// Stand-in for the Hub (sign-in service) client API: a service registered in Hub.
package jetbrains.jetpass.api;

public interface Service {
  String getHomeUrl();

  Iterable<String> getRedirectUris();

  boolean isTrusted();
}
