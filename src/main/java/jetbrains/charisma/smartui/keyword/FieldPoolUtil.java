package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.IField;

/**
 * Which fields the view settings offer.
 */
public class FieldPoolUtil {
  private FieldPoolUtil() {
  }

  /**
   * The fields with an alias for the settings (sort or visibility), custom fields of the projects included.
   */
  @SuppressWarnings("unchecked")
  public static Iterable<IField> getFeaturedFields(Entity user, Iterable projects, AliasFlag flag) {
    // A new list on each call, in the pool's order.
    List<IField> result = new ArrayList<IField>();
    // Keeps only the fields with an alias for the given flag, custom fields of the projects
    // included.
    for (QueryField field : FieldPool.get().getFields((Iterable<Entity>) projects)) {
      if (field.hasAlias(flag)) {
        result.add(field);
      }
    }
    return result;
  }

  /**
   * The fields a one-line issue shows: the predefined ones the user may show or hide.
   */
  public static Iterable<IField> getOneLinerVisibleFields(Entity user) {
    List<IField> result = new ArrayList<IField>();
    for (QueryField field : FieldPool.get().getPredefinedFields()) {
      // Fields with a zero visibility mask are left out.
      if (field.getVisibilityMask() != 0) {
        result.add(field);
      }
    }
    return result;
  }
}
