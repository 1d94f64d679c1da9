/*
 * Holds the settings of one issue tab: an id, a title key for localization, a template name and a
 * print-view flag. By default every tab is shown for any issue and never asks to be updated. The
 * display name is the localized title when a title key is set, and otherwise the id.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueTab {
  private String myId;
  private String myTitleKey;
  private String myTemplateName;
  private boolean myPrintView;

  public IssueTab() {
    setPrintView(false);
  }

  public boolean showTab(Entity entity/*its Issue*/) {
    return true;
  }

  public String getName(Entity entity/*its Issue*/) {
    // With a null or "" title key this returns getId(). With key "x" it returns the localizer
    // bean's message for "x", called with no arguments.
    return isNotEmpty_6b8iry_a0a0b(getTitleKey()) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getTitleKey(), new Object[0]) : getId();
  }

  public boolean shouldUpdate(Entity from, Entity to/*its Issue*/) {
    return false;
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getTitleKey() {
    return myTitleKey;
  }

  public void setTitleKey(String value) {
    myTitleKey = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public boolean getPrintView() {
    return myPrintView;
  }

  public void setPrintView(boolean value) {
    myPrintView = value;
  }

  /**
   * This is true only for a non-null string of length one or more, so " " counts as not empty.
   */
  public static boolean isNotEmpty_6b8iry_a0a0b(String value) {
    return null != value && value.length() > 0;
  }
}
