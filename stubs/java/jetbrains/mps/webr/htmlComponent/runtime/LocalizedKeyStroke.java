// Stand-in for the webr html components: a named keyboard shortcut with its keys per operating system and browser;
// its presentation is the key text ("Ctrl+Alt+J"), its description given or made from the name.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

public class LocalizedKeyStroke implements IKeyStroke {
  private String name;
  private String description;
  private List<IKeyStrokeMapping> mappings = new ArrayList<IKeyStrokeMapping>();

  public LocalizedKeyStroke() {
  }

  public LocalizedKeyStroke(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    if (description != null) {
      return description;
    }
    // "CommandDialog" -> "Command dialog"
    String words = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
    return words.isEmpty() ? words : words.charAt(0) + words.substring(1).toLowerCase();
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Iterable<IKeyStrokeMapping> getMappings() {
    return mappings;
  }

  public void setMappings(List<IKeyStrokeMapping> mappings) {
    this.mappings = mappings;
  }

  public String getPresentation() {
    return getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser());
  }

  public String getPresentation(UserOS os, UserBrowser browser) {
    for (IKeyStrokeMapping mapping : mappings) {
      if (!(mapping instanceof KeyStrokeMapping) || ((KeyStrokeMapping) mapping).appliesTo(os, browser)) {
        return present(mapping.getKey(), os == UserOS.MAC);
      }
    }
    return "";
  }

  private static String present(IKey key, boolean mac) {
    if (key == null) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    if (key.getCtrl() == KeyType.TRUE) {
      result.append("Ctrl+");
    }
    if (key.getAlt() == KeyType.TRUE) {
      result.append(mac ? "Option+" : "Alt+");
    }
    if (key.getShift() == KeyType.TRUE) {
      result.append("Shift+");
    }
    if (key.getMeta() == KeyType.TRUE) {
      result.append(mac ? "Cmd+" : "Meta+");
    }
    KeyCode code = key.getKeyCode();
    if (code != null) {
      String keyName = mac && code.getMacName() != null ? code.getMacName() : code.getName();
      if (keyName != null) {
        result.append(keyName);
      }
    }
    return result.toString();
  }
}
