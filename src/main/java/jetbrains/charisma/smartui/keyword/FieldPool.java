/*
 * Holds the query language's field set: the predefined fields injected through setPredefinedFields
 * and a cache with one CustomField per custom field prototype. getFields merges both for the given
 * projects. getCustomField builds or reuses the cached field together with its aliases.
 * isPredefinedFieldName tells whether a name is taken by a keyword or a predefined alias. The
 * Spring context must be set through setApplicationContext before getCustomField runs, because it
 * supplies the SuppliedField beans that add aliases.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.PredefinedNamesChecker;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The fields of the query language: the predefined ones and one for each custom field prototype of the projects.
 */
public class FieldPool implements PredefinedNamesChecker, ApplicationContextAware {
  /**
   * Reserved words of the query syntax, checked case-insensitively by isPredefinedFieldName.
   */
  public static final String[] KEYWORDS = {"and", "sort by", "asc", "desc"};
  private List<QueryField> predefinedFields = new ArrayList<QueryField>();
  /**
   * Concurrent map with one CustomField per prototype entity, filled lazily by getCustomField.
   */
  private final Map<Entity, CustomField> customFields = new ConcurrentHashMap<Entity, CustomField>();
  private ApplicationContext applicationContext;

  public FieldPool() {
  }

  public static FieldPool get() {
    return (FieldPool) ServiceLocator.getBean("fieldPool");
  }

  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public void setPredefinedFields(List<QueryField> predefinedFields) {
    this.predefinedFields = predefinedFields;
  }

  public List<QueryField> getPredefinedFields() {
    return predefinedFields;
  }

  /**
   * The predefined fields and the custom fields of the projects (of every project if there are none).
   */
  public List<QueryField> getFields(Iterable<Entity> projects) {
    List<QueryField> result = new ArrayList<QueryField>(predefinedFields);
    Set<Entity> prototypes = new LinkedHashSet<Entity>();
    // A null or empty project list means every Project.
    for (Entity project : (projects == null || QueryOperations.isEmpty(projects) ? QueryOperations.queryGetAll("Project") : projects)) {
      for (Entity projectField : AssociationSemantics.getToMany(project, "fields")) {
        Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
        if (prototype != null) {
          // The linked set keeps first-seen order and drops prototypes shared by several projects.
          prototypes.add(prototype);
        }
      }
    }
    for (Entity prototype : prototypes) {
      result.add(getCustomField(prototype));
    }
    return result;
  }

  public CustomField getCustomField(Entity prototype) {
    String name = PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    CustomField field = customFields.get(prototype);
    // The cached field is reused only while its presentation equals the prototype's current name.
    // A renamed prototype gets a new field, which replaces the cached one.
    if (field == null || !(field.getPresentation().equals(name))) {
      List<FieldAlias> aliases = new ArrayList<FieldAlias>();
      // The first alias is the lower-cased name, flagged for sorting and visibility.
      aliases.add(new FieldAlias(name.toLowerCase(), AliasFlag.SORT, AliasFlag.VISIBILITY));
      Locale locale = ((Localizer) ServiceLocator.getBean("localizer")).getLocale();
      for (SuppliedField supplied : applicationContext.getBeansOfType(SuppliedField.class).values()) {
        if (EntityOperations.equals(supplied.getPrototypeNullable(), prototype) && supplied.getAliases(locale) != null) {
          // Supplied aliases come as a comma list for the current locale, and each is trimmed and
          // lower-cased. Empty ones and any equal to the name are skipped: for the name 'Priority'
          // and the list 'Prio, priority', only 'prio' is added.
          for (String alias : supplied.getAliases(locale).split(",")) {
            if (alias.trim().length() > 0 && !(alias.trim().equalsIgnoreCase(name))) {
              aliases.add(new FieldAlias(alias.trim().toLowerCase()));
            }
          }
        }
      }
      field = new CustomField(prototype, name, aliases.toArray(new FieldAlias[aliases.size()]));
      customFields.put(prototype, field);
    }
    return field;
  }

  public boolean isPredefinedFieldName(String name) {
    // Only keywords and the aliases of predefined fields count here; custom field names are not
    // checked.
    for (String keyword : KEYWORDS) {
      if (keyword.equalsIgnoreCase(name)) {
        return true;
      }
    }
    for (QueryField field : predefinedFields) {
      for (FieldAlias alias : field.getAliases()) {
        if (alias.getAlias().equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }
}
