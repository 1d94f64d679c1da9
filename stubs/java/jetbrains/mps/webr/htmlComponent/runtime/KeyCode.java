// Stand-in for the webr html components: the code of a key and its names (on the Mac and elsewhere).
package jetbrains.mps.webr.htmlComponent.runtime;

public class KeyCode {
  private int code;
  private String name;
  private String macName;

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getMacName() {
    return macName;
  }

  public void setMacName(String macName) {
    this.macName = macName;
  }
}
