/*
 * Base for parsed field values that hold an optional wrapped value, an interned name and
 * description, and the offset where typed text starts to match. getSuggestion builds a Suggestion
 * through the overridable createFieldValueSuggestion, fills in ranges, type and multi-value
 * description, and then lets specifySuggestion adjust it. Most other members are default hooks for
 * subclasses to override. Equality and hashing depend only on the concrete class and the wrapped
 * value, not on the name.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringInterner;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseFieldValue<T> implements IFieldValue<T>, ProjectContextual, IBaseFieldValue {
  private final T entity;
  protected final String name;
  protected final String description;
  protected final int matchingStart;
  private final boolean shouldSuggest;

  protected BaseFieldValue() {
    this(null, null, null, 0);
  }

  protected BaseFieldValue(String name, int matchingStart) {
    this(null, name, null, matchingStart);
  }

  protected BaseFieldValue(T entity, String name, String description, int matchingStart) {
    this(entity, name, description, matchingStart, true);
  }

  protected BaseFieldValue(T entity, String name, String description, int matchingStart, boolean shouldSuggest) {
    this.entity = entity;
    // Interning lets equal names share one String instance; a null name stays null rather than
    // being interned.
    this.name = name == null ? null : StringInterner.intern(name);
    this.description = description == null ? null : StringInterner.intern(description);
    this.matchingStart = matchingStart;
    this.shouldSuggest = shouldSuggest;
  }

  public Suggestion getSuggestion(@NotNull LocalContext context, String matching, int completionStart, int completionEnd) {
    final Suggestion suggestion = createFieldValueSuggestion(context);
    suggestion.setCompletionStart(completionStart);
    suggestion.setCompletionEnd(completionEnd);
    suggestion.setMatchingStart(matchingStart);
    // The matching range ends at matchingStart plus the length of the matched text, e.g.
    // matchingStart 3 with "bug" gives 6; matching must not be null.
    suggestion.setMatchingEnd(matchingStart + matching.length());
    suggestion.setType(getSuggestionType());
    suggestion.setMultiValueDescription(getMultiValueDescription());
    // Runs last, so a subclass can overwrite any field set above.
    specifySuggestion(context, suggestion);
    return suggestion;
  }

  protected Suggestion createFieldValueSuggestion(@NotNull LocalContext context) {
    return new Suggestion(getName(), getDescription());
  }

  protected void specifySuggestion(@NotNull LocalContext context, Suggestion suggestion) {
    // do nothing
  }

  @Nullable
  protected IField getCommandField(IField field) {
    // With a null field this falls back to getAloneField, which returns null here, so the result
    // is null unless a subclass overrides it.
    return field != null ? field : getAloneField();
  }

  protected SuggestionType getSuggestionType() {
    return SuggestionType.CATEGORY_VALUE;
  }

  protected boolean containMatchingProject(Iterable<Entity> contextProjects) {
    // An empty context project set means no restriction and gives true.
    return QueryOperations.isEmpty(contextProjects) ||
        QueryOperations.contains(contextProjects, getMatchingProject());
  }

  protected boolean containProjects(Iterable<Entity> contextProjects, Iterable<Entity> projects) {
    // True when either set is empty or the two sets share at least one project.
    return QueryOperations.isEmpty(contextProjects) ||
        QueryOperations.isEmpty(projects) ||
        !QueryOperations.isEmpty(QueryOperations.intersect(contextProjects, projects));
  }

  public boolean matchesContext(@NotNull IContext context) {
    return true;
  }

  @Override
  public String getName() {
    return name;
  }

  @Nullable
  public IField getAloneField() {
    return null;
  }

  public String getName(T value) {
    return value.toString();
  }

  public String getRangeEndName() {
    return null;
  }

  public String getDisplayName(IField filterGroup) {
    return getName();
  }

  public boolean isUnintersectable() {
    return false;
  }

  public String getTooltip(IField filterGroup) {
    return getName();
  }

  public String getDescription() {
    return description;
  }

  public String getMultiValueDescription() {
    return null;
  }

  public boolean isPrimary() {
    // A value counts as primary only when its match starts at offset 0.
    return matchingStart == 0;
  }

  @Override
  public T getFieldValue() {
    return entity;
  }

  @Override
  public Entity getMatchingProject() {
    return null;
  }

  protected boolean compareCommandTypes(PredefinedCommandType existed, PredefinedCommandType created) {
    // A null command type is treated as add: null against add gives true, while null against any
    // other type gives false.
    if (created == null && existed == null) {
      return true;
    }
    if (existed == null) {
      return PredefinedCommandType.add.equals(created);
    }
    if (created == null) {
      return PredefinedCommandType.add.equals(existed);
    }
    return existed.equals(created);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass instance wrapping the same value is not equal;
    // name and description are ignored.
    if (o == null || !getClass().equals(o.getClass())) return false;

    final BaseFieldValue that = (BaseFieldValue) o;

    return getFieldValue() == that.getFieldValue() ||
        (getFieldValue() != null && getFieldValue().equals(that.getFieldValue()));
  }

  @Override
  public int hashCode() {
    int result = getFieldValue() != null ? getFieldValue().hashCode() : 0;
    // Mixing in the class hash keeps hashCode consistent with the class check in equals.
    result = 31 * result + getClass().hashCode();
    return result;
  }

  public boolean shouldSuggest() {
    return shouldSuggest;
  }

  public boolean shouldSuggest(@Nullable PredefinedCommandType command) {
    return shouldSuggest();
  }

  public BaseFieldValue getCategorizedSynonym() {
    return this;
  }
}
