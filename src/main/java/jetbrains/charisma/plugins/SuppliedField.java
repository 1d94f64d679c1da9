package jetbrains.charisma.plugins;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;

/**
 * Represents supplied field, i.e. custom field that is defined by plugin.
 * Supplied field could become project field.
 */
public interface SuppliedField {
  public Entity getPrototypeNullable();
  public Entity getProjectField(final Entity project);
  public String getFieldName(Locale locale);
  public String getAliases(Locale locale);
}
