// Stand-in for the webr html components: whether a modifier key is pressed in a key stroke.
package jetbrains.mps.webr.htmlComponent.runtime;

public enum KeyType {
  TRUE,
  FALSE
}
