// Stand-in for the webr html components: the key that invokes a shortcut.
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKeyStrokeMapping {
  IKey getKey();
}
