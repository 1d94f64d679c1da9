// Stand-in for the webr html components: a key with its modifiers.
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKey {
  KeyType getAlt();

  KeyType getCtrl();

  KeyType getMeta();

  KeyType getShift();

  KeyCode getKeyCode();
}
