/*
 * Finds a custom field type by string and lists all types; neither result is null.
 */
package jetbrains.charisma.plugins;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ICustomFieldTypeManger {
  @NotNull
  CustomFieldType getType(String s);

  @NotNull
  List<CustomFieldType> getTypes();
}
