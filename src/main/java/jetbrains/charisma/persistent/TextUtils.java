/*
 * Static helpers that flatten an issue and related entities into single strings: the summary, file
 * names, comment text and rendered custom field values. Each reads properties through the
 * persistence semantics layer and joins the pieces with spaces or fixed literal separators,
 * keeping no state.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;

public class TextUtils {

  private TextUtils() {}

  /**
   * Returns null when the issue has no summary; otherwise the summary twice around the literal " a
   * the. ", so "Crash" becomes "Crash a the. Crash".
   */
  public static String getSummary(Entity issue) {
    String summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    return summary == null ? null : summary + " a the. " + summary;
  }

  public static String aggregateFiles(Iterable<Entity> files) {
    final StringBuilder builder = new StringBuilder();
    for (final Entity file : Sequence.fromIterable((Iterable<Entity>) files)) {
      // The space goes in only once the builder has content, so names "a.txt" and "b.png" give
      // "a.txt b.png", and no files give an empty string.
      if (builder.length() > 0) {
        builder.append(' ');
      }

      builder.append((String) PrimitiveAssociationSemantics.get(file, "name", String.class, null));
    }
    return builder.toString();
  }

  public static String aggregateComments(Iterable<Entity> comments) {
    final StringBuilder builder = new StringBuilder();
    for (final Entity comment : Sequence.fromIterable((Iterable<Entity>) comments)) {
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    }
    return builder.toString();
  }

  public static String aggregateFields(final Entity issue) {
    final StringBuilder builder = new StringBuilder();

    // For each custom field of the issue's project, the value is read through its prototype and,
    // when non-null, appended after the literal " a and the " as rendered at FULL detail. A
    // non-empty result therefore starts with that separator.
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity pcf) {
        final Entity prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getPrototype(pcf);
        Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
        if (value != null) {
          builder.append(" a and the ");
          builder.append(
              ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).
              getValueRenderer(pcf).renderValue(value, DetalizationLevel.FULL));
        }
      }
    });

    return builder.toString();
  }
}
