package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

/**
 * "summary: crash", "description: crash", "comments: crash": the words are in that text of the issue (through the
 * text index). Free words of a query search all three.
 */
public class TextField extends QueryField {
  private final String indexField;
  private final String countProperty;

  /**
   * @param countProperty the property that counts the texts (comments); a field with one is sorted by it and may be
   * shown or hidden in the issue list
   */
  public TextField(String indexField, String presentation, String countProperty) {
    super(indexField, presentation, countProperty == null ? new FieldAlias(indexField) : new FieldAlias(indexField, AliasFlag.SORT, AliasFlag.VISIBILITY));
    this.indexField = indexField;
    this.countProperty = countProperty;
  }

  @Override
  public boolean isFreeValued() {
    return true;
  }

  @Override
  public IFieldValue parseValue(String text, Entity user) {
    return TextIndexManagerCompat.terms(text).isEmpty() ? null : new FieldValue<String>(this, text.toLowerCase(), text, null, null);
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    return matcher(value, context, user).test(issue);
  }

  @Override
  public Predicate<Entity> matcher(IFieldValue value, IContext context, Entity user) {
    return matcher(indexField, TextIndexManagerCompat.terms(value.getName()));
  }

  /**
   * Issues that have every term in the index field (null: in any field).
   */
  public static Predicate<Entity> matcher(String indexField, List<String> terms) {
    TextIndexManagerCompat index = (TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager");
    Set<Entity> found = null;
    for (String term : terms) {
      Set<Entity> issues = index.search(indexField, term);
      if (found == null) {
        found = new HashSet<Entity>(issues);
      } else {
        found.retainAll(issues);
      }
    }
    final Set<Entity> result = found == null ? new HashSet<Entity>() : found;
    return result::contains;
  }

  @Override
  public Comparable getSortKey(Entity issue) {
    return countProperty == null ? null : (Comparable) PrimitiveAssociationSemantics.get(issue, countProperty, Integer.class, null);
  }

  @Override
  public boolean isDescendingByDefault() {
    return true;
  }

  @Override
  public boolean isReadOnlyField() {
    return countProperty == null;
  }
}
