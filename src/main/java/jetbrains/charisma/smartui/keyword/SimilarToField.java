/*
 * Finds issues that look like a sample issue, using the text index. parseValue turns issue-id text
 * into a value through the id cache. matcher takes the indexed terms of the sample's summary and
 * counts, for each entity any term finds, how many of those terms it shares. An issue matches when
 * that count reaches a threshold. The field is free-valued and read-only.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jetbrains.charisma.plugins.IssueIdCache;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

/**
 * "similar to: DEMO-12" ("looks like"): issues that share words of the summary of the given issue with their
 * summary or description.
 */
public class SimilarToField extends QueryField {
  public SimilarToField() {
    super("similarTo", "Similar to", new FieldAlias("similar to"), new FieldAlias("looks like"));
  }

  @Override
  public boolean isFreeValued() {
    return true;
  }

  @Override
  public IFieldValue parseValue(String text, Entity user) {
    // An id the cache does not know yields null, so the text is not a value of this field.
    Entity issue = ((IssueIdCache) ServiceLocator.getBean("issueIdCache")).fromId(text);
    return issue == null ? null : new FieldValue<Entity>(this, issue, text, PrimitiveAssociationSemantics.get(issue, "summary", String.class, null), null);
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    return matcher(value, context, user).test(issue);
  }

  @Override
  public Predicate<Entity> matcher(IFieldValue value, IContext context, Entity user) {
    final Entity sample = (Entity) value.getFieldValue();
    TextIndexManagerCompat index = (TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager");
    Set<String> terms = index.getTerms(sample, "summary");
    final Map<Entity, Integer> shared = new HashMap<Entity, Integer>();
    for (String term : terms) {
      // The null field searches the whole index. Since each search returns a set, an entity gains
      // at most one per term, even if the term appears in several of its fields.
      for (Entity other : index.search(null, term)) {
        Integer count = shared.get(other);
        shared.put(other, count == null ? 1 : count + 1);
      }
    }
    // half of the words of a short summary, at least two of a longer one
    final int needed = Math.max(1, Math.min(2, (terms.size() + 1) / 2));
    // The sample is excluded because it would always share all of its own terms. Thresholds: 0 or
    // 1 term gives needed 1, 2 terms gives (3/2)=1, 3 terms gives 2, and 10 terms gives
    // min(2,5)=2. With 0 terms the map is empty and nothing matches.
    return issue -> !(EntityOperations.equals(issue, sample)) && shared.containsKey(issue) && shared.get(issue) >= needed;
  }

  @Override
  public boolean isReadOnlyField() {
    return true;
  }
}
