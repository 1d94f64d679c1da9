// Stand-in for the webr html components: the string form of entities written into pages (their id strings).
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  public static String toString(Entity entity) {
    return entity == null ? "" : TypeConvertManager.getInstance().toString(entity);
  }

  public static String toString(Iterable<Entity> entities) {
    StringBuilder result = new StringBuilder();
    if (entities != null) {
      for (Entity entity : entities) {
        if (result.length() > 0) {
          result.append(',');
        }
        result.append(toString(entity));
      }
    }
    return result.toString();
  }
}
