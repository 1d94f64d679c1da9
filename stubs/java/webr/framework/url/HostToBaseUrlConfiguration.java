// Stand-in for the webr page framework: the base URL of the application for links written outside a request
// (bean "hostToBaseUrlConfiguration", property baseUrl).
package webr.framework.url;

public class HostToBaseUrlConfiguration {
  private String baseUrl = "http://localhost:8080";

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
  }
}
