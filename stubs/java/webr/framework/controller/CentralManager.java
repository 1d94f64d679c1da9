// Stand-in for the webr page framework: the name, version and build of the application (bean "centralManager",
// properties set in the Spring XML).
package webr.framework.controller;

public class CentralManager {
  private String applicationName = "YouTrack";
  private String applicationVersion = "";
  private String applicationBuild = "";

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getAppicationVersion() {
    return applicationVersion;
  }

  public void setApplicationVersion(String applicationVersion) {
    this.applicationVersion = applicationVersion;
  }

  public String getAppicationBuild() {
    return applicationBuild;
  }

  public void setApplicationBuild(String applicationBuild) {
    this.applicationBuild = applicationBuild;
  }
}
