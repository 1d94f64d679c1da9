// Stand-in for the webr html components: a key with its modifiers.
package jetbrains.mps.webr.htmlComponent.runtime;

public class Key implements IKey {
  private KeyType alt = KeyType.FALSE;
  private KeyType ctrl = KeyType.FALSE;
  private KeyType meta = KeyType.FALSE;
  private KeyType shift = KeyType.FALSE;
  private KeyCode keyCode;

  public KeyType getAlt() {
    return alt;
  }

  public void setAlt(KeyType alt) {
    this.alt = alt;
  }

  public KeyType getCtrl() {
    return ctrl;
  }

  public void setCtrl(KeyType ctrl) {
    this.ctrl = ctrl;
  }

  public KeyType getMeta() {
    return meta;
  }

  public void setMeta(KeyType meta) {
    this.meta = meta;
  }

  public KeyType getShift() {
    return shift;
  }

  public void setShift(KeyType shift) {
    this.shift = shift;
  }

  public KeyCode getKeyCode() {
    return keyCode;
  }

  public void setKeyCode(KeyCode keyCode) {
    this.keyCode = keyCode;
  }
}
