package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Decorates a user's login display, with optional popup text and a configurable name.
 */
public abstract class UserLoginDecorator {
  private String myName;

  /**
   * Shown by default; subclasses may override to hide.
   */
  public boolean show() {
    return true;
  }

  public abstract boolean shouldDecorate(Entity user);

  public abstract String decorate(Entity user);

  /**
   * No popup unless a subclass overrides this.
   */
  public boolean showPopup(Entity user) {
    return false;
  }

  public abstract String getPopupText(Entity user);

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
