/*
 * Defines the persistent behaviour of issue link types, stored as IssueLinkPrototype entities, and
 * the linking of issues through them. Each type gets a numeric id from the ApplicationMetaData
 * entity when it is created, and that id yields two association names (the outward one ends in
 * "s", the inward one in "t") under which issues are joined. executeBeforeFlushTrigger trims the
 * name fields and enforces the rules on them, throwing ConstraintsValidationException when one
 * fails; the Subtask and Duplicate types may be neither renamed, redirected nor deleted. link and
 * unlink keep both ends of an issue pair in step through the type's two association names. The
 * presentation getters prefer a non-empty localized value and otherwise fall back to the
 * default-locale value.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.api.parser.PredefinedNamesChecker;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-entity state: every instance method takes the entity to act on, and code that needs
 * the behaviour looks up the registered instance through DnqUtils.getPersistentClassInstance.
 */
public class IssueLinkPrototypeImpl extends AbstractIssueLinkPrototypeImpl {
  /**
   * Entity type name used to register the instance, build new entities and run queries.
   */
  private static String __ENTITY_TYPE__ = "IssueLinkPrototype";
  /**
   * Character that may not appear in outward or inward names or in their localized forms.
   */
  public static final String RESTRICTED_CHARS = ":";
  /**
   * Prefix of every generated association name: a type with id 7 gets "$l7s" for source to target
   * and "$l7t" for target to source.
   */
  public static final String ISSUE_LINK = "$l";
  public static final String SOURCE_TO_TARGET = "s";
  public static final String TARGET_TO_SOURCE = "t";

  /**
   * Used only by checkInwardAndOutwardNamesAreUnique to log duplicates before it throws.
   */
  protected static Log log = LogFactory.getLog(IssueLinkPrototypeImpl.class);

  /**
   * Registers this object under the IssueLinkPrototype type name, which is the name the static
   * constructor methods and the getPersistentClassInstance lookups here use to find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  // overridden method
  protected Entity _constructor(String entityType) {
    // The base constructor creates the entity; the rest stamps it with a fresh link id and the
    // association names derived from that id.
    Entity newEntity = super._constructor(entityType);

    // Both the metadata entity and its persistent class instance come from the Spring-configured
    // ServiceLocator, and getNextLinkId supplies the id for the new type.
    long id = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(
        (Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getNextLinkId((Entity) ServiceLocator.getBean("applicationMetaData"));

    PrimitiveAssociationSemantics.set(newEntity, "id", id, Long.class);
    // For id 12 this stores "$l12t" here and "$l12s" on the next line; link, unlink and
    // countUsages read these stored names rather than rebuilding them.
    PrimitiveAssociationSemantics.set(newEntity, "targetToSourceAssociationName", ISSUE_LINK + id + TARGET_TO_SOURCE, String.class);
    PrimitiveAssociationSemantics.set(newEntity, "sourceToTargetAssociationName", ISSUE_LINK + id + SOURCE_TO_TARGET, String.class);

    return newEntity;
  }

  /**
   * Runs the one-argument constructor first so that the id and the association names are set, then
   * stores outwardName as sourceToTarget and inwardName as targetToSource, along with the two
   * flags.
   */
  protected Entity _constructor(String name, String outwardName, String inwardName, boolean directed, boolean aggregation, String entityType) {
    Entity newEntity = _constructor(entityType);
    PrimitiveAssociationSemantics.set(newEntity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(newEntity, "sourceToTarget", outwardName, String.class);
    PrimitiveAssociationSemantics.set(newEntity, "targetToSource", inwardName, String.class);
    PrimitiveAssociationSemantics.set(newEntity, "directed", directed, Boolean.class);
    PrimitiveAssociationSemantics.set(newEntity, "aggregation", aggregation, Boolean.class);
    return newEntity;
  }

  /**
   * The inward name is required exactly when the type is directed; no other property is required
   * by this method.
   */
  public boolean isPropertyRequired(String pn, Entity e) {
    if (pn.equals("targetToSource")) {
      return (Boolean) PrimitiveAssociationSemantics.get(e, "directed", Boolean.class, null);
    }
    return false;
  }

  /**
   * Deletion is refused for the protected types, judged by the name the entity had before this
   * transaction, so renaming Subtask and deleting it in the same transaction is still caught.
   */
  public void destructor(Entity thiz) {
    if (isProtectedFromEdit(thiz)) {
      String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Can_t_delete_{link_name}", PrimitiveAssociationSemantics.getOldValue((TransientEntity) thiz, "name", String.class, null));
      throw new ConstraintsValidationException(new DataIntegrityViolationException(errMsg, errMsg, thiz) {
      });
    } else {
      super.destructor(thiz);
    }
  }

  /**
   * Order matters here: the name is trimmed before the protection and character checks run, the
   * role names are trimmed before the character, predefined-name and required checks, and the
   * uniqueness checks come last so that they compare trimmed values.
   */
  public void executeBeforeFlushTrigger(Entity thiz) {
    super.executeBeforeFlushTrigger(thiz);

    //cleanup
    PrimitiveAssociationSemantics.set(thiz, "name", trimName((String) PrimitiveAssociationSemantics.get(thiz, "name", String.class, null)), String.class);

    // For the protected types, a change to the name takes precedence over a change to directed or
    // aggregation: err is assigned later in that case, so the thrown cause is a
    // SimplePropertyValidationException tied to the name property.
    if (isProtectedFromEdit(thiz)) {
      DataIntegrityViolationException err = null;
      String errMsg = "Can't rename or change direction type of " + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) thiz, "name", String.class, null);
      if (EntityOperations.hasChanges((TransientEntity) thiz, "directed") || EntityOperations.hasChanges((TransientEntity) thiz, "aggregation")) {
        err = new DataIntegrityViolationException(errMsg, errMsg, thiz) {
        };
      }
      if (EntityOperations.hasChanges((TransientEntity) thiz, "name")) {
        err = new SimplePropertyValidationException(errMsg, errMsg, (TransientEntity) thiz, "name");
      }
      if (err != null) {
        throw new ConstraintsValidationException(err);
      }
    }

    // The field label in the error message is localized; only the name is checked for forbidden
    // path characters here.
    Constraints.assertNoForbiddenPathChars(thiz, "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.name"));

    //cleanup
    PrimitiveAssociationSemantics.set(thiz, "sourceToTarget", trimSourceToTarget((String) PrimitiveAssociationSemantics.get(thiz, "sourceToTarget", String.class, null)), String.class);
    PrimitiveAssociationSemantics.set(thiz, "targetToSource", trimTargetToSource((String) PrimitiveAssociationSemantics.get(thiz, "targetToSource", String.class, null)), String.class);

    // Rejects a ":" in either role name.
    Constraints.assertNoBadChars(thiz, "sourceToTarget", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), RESTRICTED_CHARS);
    Constraints.assertNoBadChars(thiz, "targetToSource", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), RESTRICTED_CHARS);
    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), (String) PrimitiveAssociationSemantics.get(thiz, "sourceToTarget", String.class, null), thiz);
    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), (String) PrimitiveAssociationSemantics.get(thiz, "targetToSource", String.class, null), thiz);

    // Both role names must be non-null after trimming; this test runs after the predefined-name
    // checks, so those receive the names even when one of them is null.
    if (PrimitiveAssociationSemantics.get(thiz, "sourceToTarget", String.class, null) == null ||
        PrimitiveAssociationSemantics.get(thiz, "targetToSource", String.class, null) == null) {
      String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Outward_and_inward_names_are_both_required");
      // Every throw of this shape attaches the entity to the error unless the entity has been
      // removed, in which case the error carries only the message.
      throw EntityOperations.isRemoved(thiz) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) thiz));
    }
    // Outside the default locale, supplied types also get their localized fields trimmed and
    // checked, and the link name uniqueness check (checkNameIsUnique) runs for every type; in the
    // default locale neither of these happens.
    if (!((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale()) {
      // Only types whose raw name matches a SuppliedIssueLink default-locale name are given the
      // localized-field checks.
      if (((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).isTranslatableLink(thiz)) {
        //cleanup
        PrimitiveAssociationSemantics.set(thiz, "localizedSourceToTarget", trimLocalizedSourceToTarget((String) PrimitiveAssociationSemantics.get(thiz, "localizedSourceToTarget", String.class, null)), String.class);
        // The localized role names get the same trimming, ":" test and predefined-name test as the
        // raw ones, and localizedName is trimmed as well.
        PrimitiveAssociationSemantics.set(thiz, "localizedTargetToSource", trimLocalizedTargetToSource((String) PrimitiveAssociationSemantics.get(thiz, "localizedTargetToSource", String.class, null)), String.class);

        Constraints.assertNoBadChars(thiz, "localizedSourceToTarget", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), RESTRICTED_CHARS);
        Constraints.assertNoBadChars(thiz, "localizedTargetToSource", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), RESTRICTED_CHARS);
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), (String) PrimitiveAssociationSemantics.get(thiz, "localizedSourceToTarget", String.class, null), thiz);
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), (String) PrimitiveAssociationSemantics.get(thiz, "localizedTargetToSource", String.class, null), thiz);

        //cleanup
        PrimitiveAssociationSemantics.set(thiz, "localizedName", trimLocalizedName((String) PrimitiveAssociationSemantics.get(thiz, "localizedName", String.class, null)), String.class);

        // For a directed supplied type, the inward presentation (the localized inward name, or
        // else the raw one) must be non-null and non-empty.
        if ((Boolean) PrimitiveAssociationSemantics.get(thiz, "directed", Boolean.class, null)) {
          if (isEmpty(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).getTargetToSourcePresentation(thiz))) {
            String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name_is_required");
            throw EntityOperations.isRemoved(thiz) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) thiz));
          }
        }
      }
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).checkNameIsUnique(thiz);
    }
    // For directed types the two role presentations must differ, ignoring case: "blocks" against
    // "Blocks" is rejected. Undirected types skip this because getRoleName shows their outward
    // name for both ends.
    if ((Boolean) PrimitiveAssociationSemantics.get(thiz, "directed", Boolean.class, null)) {
      if (((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).getSourceToTargetPresentation(thiz).equalsIgnoreCase(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(thiz, "IssueLinkPrototype")).getTargetToSourcePresentation(thiz))) {
        String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.inward_and_outward_names_should_be_different_for_directed_links");
        throw EntityOperations.isRemoved(thiz) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) thiz));
      }
    }
    // Runs in every locale and compares this type with every other type.
    checkInwardAndOutwardNamesAreUnique(thiz);
  }

  /**
   * Gathers, for each other type, both its raw name and its name presentation, then rejects this
   * type if its raw name or its presentation is among them. The comparison is case-sensitive. For
   * example, if another type is named "Relates", a type whose localizedName is "Relates" is
   * rejected. Either way, the message quotes the raw name.
   */
  private void checkNameIsUnique(Entity thiz) {
    final Entity linkPrototype = thiz;
    // Excluding the entity itself keeps its own stored names from counting as a clash.
    Iterable<String> linkNames = Sequence.fromIterable(QueryOperations.exclude(getAll(), QueryOperations.singleton(thiz))).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(Entity it) {
        return SetSequence.fromSetAndArray(new HashSet<String>(), (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "IssueLinkPrototype")).getNamePresentation(it));
      }
    }).distinct();

    // check unlocalized name
    if (Sequence.fromIterable(linkNames).contains(PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null))) {
      String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Issue_link_name_must_be_unique_{0}", PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null));
      throw EntityOperations.isRemoved(linkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) linkPrototype));
    }

    // check localized name
    if (Sequence.fromIterable(linkNames).contains(getNamePresentation(linkPrototype))) {
      String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Issue_link_name_must_be_unique_{0}", PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null));
      throw EntityOperations.isRemoved(linkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) linkPrototype));
    }

  }

  /**
   * True when the raw name equals the default-locale name of any SuppliedIssueLink constant; it
   * decides which types get the localized checks above.
   */
  public boolean isTranslatableLink(Entity thiz) {
    return Sequence.fromIterable(Sequence.fromArray(SuppliedIssueLink.values())).select(new ISelector<SuppliedIssueLink, String>() {
      public String select(SuppliedIssueLink it) {
        return it.getName(LocaleUtil.DEFAULT_LOCALE);
      }
    }).contains(PrimitiveAssociationSemantics.get(thiz, "name", String.class, null));
  }

  /**
   * Returns localizedName when it is non-null and non-empty, otherwise the raw name; the other two
   * presentation getters follow the same rule for their role names.
   */
  public String getNamePresentation(Entity entity) {
    return isNotEmptyLocalizedName((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null) : (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  public String getSourceToTargetPresentation(Entity entity) {
    return isNotEmptyLocalizedSourceToTarget((String) PrimitiveAssociationSemantics.get(entity, "localizedSourceToTarget", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(entity, "localizedSourceToTarget", String.class, null) : (String) PrimitiveAssociationSemantics.get(entity, "sourceToTarget", String.class, null);
  }

  public String getTargetToSourcePresentation(Entity entity) {
    return isNotEmptyLocalizedTargetToSource((String) PrimitiveAssociationSemantics.get(entity, "localizedTargetToSource", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(entity, "localizedTargetToSource", String.class, null) : (String) PrimitiveAssociationSemantics.get(entity, "targetToSource", String.class, null);
  }

  /**
   * Checks that outward names are unique without regard to case, comparing this type's raw and
   * presented outward names against the raw and presented outward names of every other type; the
   * inward names are compared the same way, but only when this type is directed.
   */
  private void checkInwardAndOutwardNamesAreUnique(Entity linkPrototype) {
    Iterable<Entity> linkPrototypes = QueryOperations.exclude(getAll(), QueryOperations.singleton(linkPrototype));
    // Each other type contributes a set of its lowercased raw and presented outward names;
    // translate flattens these sets, and distinct drops repeats across types.
    Iterable<String> outwardLinkNames = Sequence.fromIterable(linkPrototypes).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(Entity it) {
        return SetSequence.fromSetAndArray(new HashSet<String>(), ((String) PrimitiveAssociationSemantics.get(it, "sourceToTarget", String.class, null)).toLowerCase(), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "IssueLinkPrototype")).getSourceToTargetPresentation(it).toLowerCase());
      }
    }).distinct();
    // A match on either this type's presented or raw outward name is enough to fail, so a
    // localized name may not reuse another type's default-locale name.
    if (Sequence.fromIterable(outwardLinkNames).contains(getSourceToTargetPresentation(linkPrototype).toLowerCase()) ||
        Sequence.fromIterable(outwardLinkNames).contains(((String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null)).toLowerCase())) {
      if (log.isErrorEnabled()) {
        log.error("Found duplication of outward link names: \"" + (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null) + "\" in link type " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getComposeId(linkPrototype));
      }
      String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name_should_be_unique");
      throw EntityOperations.isRemoved(linkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) linkPrototype));
    }
    // For an undirected type the inward name is not compared at all, while the inward names of all
    // other types are collected regardless of whether those types are directed.
    if (((Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null))) {
      final Entity linkPrototype1 = linkPrototype;
      Iterable<String> inwardLinkNames = Sequence.fromIterable(linkPrototypes).translate(new ITranslator2<Entity, String>() {
        public Iterable<String> translate(Entity it) {
          return SetSequence.fromSetAndArray(new HashSet<String>(), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "IssueLinkPrototype")).getTargetToSourcePresentation(it).toLowerCase(), ((String) PrimitiveAssociationSemantics.get(it, "targetToSource", String.class, null)).toLowerCase());
        }
      }).distinct();
      if (Sequence.fromIterable(inwardLinkNames).contains(getTargetToSourcePresentation(linkPrototype1).toLowerCase()) || Sequence.fromIterable(inwardLinkNames).contains(((String) PrimitiveAssociationSemantics.get(linkPrototype1, "targetToSource", String.class, null)).toLowerCase())) {
        if (log.isErrorEnabled()) {
          log.error("Found duplication of inward link names: \"" + (String) PrimitiveAssociationSemantics.get(linkPrototype1, "targetToSource", String.class, null) + "\" in link type " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype1, "IssueLinkPrototype")).getComposeId(linkPrototype1));
        }
        String errMsg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name_should_be_unique");
        throw EntityOperations.isRemoved(linkPrototype1) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) linkPrototype1));
      }
    }
  }

  /**
   * Builds an identifier for log messages from the entity id, adding the id of the first
   * externalReferences link when that id is non-empty: "{ytId: X}" or "{ytId: X, externalId: Y}".
   */
  private String getComposeId(Entity linkPrototype) {

    String ytId = linkPrototype.getId().toString();
    String externalId;

    final Entity igExtRef = linkPrototype.getLinks("externalReferences").getFirst();
    externalId = (String) PrimitiveAssociationSemantics.get(igExtRef, "id", String.class, null);

    return "{ytId: " + ytId + (externalId != null && externalId.length() != 0 ? ", externalId: " + externalId + "}" : "}");
  }

  /**
   * Renders a one-line summary: a directed, non-aggregation type named "Depend" with id 3, outward
   * "depends on" and inward "is required for" gives "Depend[3]:depends on->is required for";
   * aggregation uses "<>->" and undirected uses "<->".
   */
  public String getNameWithIdAndRoles(Entity linkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null) + "[" + PrimitiveAssociationSemantics.get(linkPrototype, "id", Long.class, null) + "]:" + (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null) +
        (((Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)).booleanValue() ?
            (((Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "aggregation", Boolean.class, null)).booleanValue() ? "<>->" : "->")
            : "<->") + (String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSource", String.class, null);
  }

  /**
   * Does nothing when either end is null or when both ends are the same entity. Undirected pairs
   * are normalized and deduplicated, aggregation types detach the target from its earlier sources,
   * and directed non-aggregation types go straight to creating the pair.
   */
  public void link(Entity source, Entity target, Entity linkPrototype) {
    if (EntityOperations.equals(source, null) || EntityOperations.equals(target, null)) {
      return;
    }

    Entity aSource = source;
    Entity aTarget = target;

    if (EntityOperations.equals(source, target)) {
      return;
    }

    if (!(Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)) {
      // Undirected pairs are always stored with the smaller entity id as the source, so linking A
      // to B and then B to A resolves to the same stored pair, and the duplicate check below
      // catches the second call.
      if (source.getId().compareTo(target.getId()) > 0) {
        aSource = target;
        aTarget = source;
      }

      // check for duplication
      final Entity trg = aTarget;

      // Scans the normalized source's outward association for the normalized target; if it is
      // already there, the method returns without adding anything.
      if (QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(aSource, (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return isSameEntity(it, trg);
        }
      }))) {

        // no duplication found
      } else {
        return;
      }
    } else if ((Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "aggregation", Boolean.class, null)) {

      //remove aggregation link if any
      Iterable<Entity> prevAggregationLinks = AssociationSemantics.<Entity>getToMany(target, (String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null));
      // With aggregation a target keeps only one source: each current source drops the target from
      // its outward association, and then the target's inward association is cleared before the
      // new pair is created.
      for (Entity prevTrg : prevAggregationLinks) {
        DirectedAssociationSemantics.removeToMany(prevTrg, (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), target);
      }
      //remove all inward links
      DirectedAssociationSemantics.clearToMany(target, (String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null));
    }

    // Passes both association names so that the pair is recorded from each end under the type's
    // own names.
    UndirectedAssociationSemantics.createManyToMany(aSource, (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), (String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null), aTarget);
  }

  /**
   * For undirected types the pair is also removed with the ends swapped, because link may have
   * stored it in id order rather than in argument order.
   */
  public void unlink(Entity source, Entity target, Entity linkPrototype) {
    UndirectedAssociationSemantics.removeManyToMany(source, (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), (String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null), target);
    if (!(Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)) {
      UndirectedAssociationSemantics.removeManyToMany(target, (String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), (String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null), source);
    }
  }

  /**
   * Returns the outward presentation for the outward end and for either end of an undirected type;
   * only the inward end of a directed type uses the inward presentation.
   */
  public String getRoleName(final boolean outward, Entity entity) {
    return outward || !((Boolean) PrimitiveAssociationSemantics.get(entity, "directed", Boolean.class, null)).booleanValue() ?
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "IssueLinkPrototype")).getSourceToTargetPresentation(entity) : ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "IssueLinkPrototype")).getTargetToSourcePresentation(entity);
  }

  /**
   * StringUtils.capitalize upper-cases only the first character and returns null for null.
   */
  public String getCapitalizedRoleName(final boolean outward, Entity entity) {
    return StringUtils.capitalize(getRoleName(outward, entity));
  }

  /**
   * Raw default-locale names, with no localized fallback, unlike the presentation getters.
   */
  public String getInward(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "targetToSource", String.class, null);
  }

  public String getOutward(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "sourceToTarget", String.class, null);
  }

  /**
   * Makes the same choice of end as getRoleName, but from the raw default-locale names.
   */
  public String getDefaultLocaleRoleName(final boolean outward, Entity entity) {
    return outward || !((Boolean) PrimitiveAssociationSemantics.get(entity, "directed", Boolean.class, null)).booleanValue() ?
        (String) PrimitiveAssociationSemantics.get(entity, "sourceToTarget", String.class, null) : (String) PrimitiveAssociationSemantics.get(entity, "targetToSource", String.class, null);
  }

  public DirectedLink getDirectedLink(LinkDirection dir, Entity entity) {
    return new DirectedLink(entity, dir);
  }

  /**
   * Uses the name from before this transaction, so renaming Subtask is still blocked, while a type
   * renamed to "Subtask" in the same transaction is not yet treated as protected.
   */
  public boolean isProtectedFromEdit(Entity linkPrototype) {
    return nameEqualsSubtask(PrimitiveAssociationSemantics.getOldValue((TransientEntity) linkPrototype, "name", String.class, null), "Subtask") || nameEqualsDuplicate(PrimitiveAssociationSemantics.getOldValue((TransientEntity) linkPrototype, "name", String.class, null), "Duplicate");
  }

  /**
   * The message reads the field label, ": ", the offending name, and then a localized suffix.
   */
  private void checkNameIsNotPredefinedFieldName(String issueLinkName, String name, Entity entity) {
    if (isPredefinedFieldName(name)) {
      String errMsg = issueLinkName + ": " + name + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype._is_already_used_as_predefined_field_name");
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(errMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(errMsg, (TransientEntity) entity));
    }
  }

  /**
   * Both static constructors go through the instance registered by run, so that the id and
   * association names are assigned.
   */
  public static Entity constructor() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String name, String outwardName, String inwardName, boolean directed, boolean aggregation) {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, outwardName, inwardName, directed, aggregation, __ENTITY_TYPE__);
  }

  /**
   * Trims the argument and returns the first type whose raw name equals it exactly; localized
   * names are not searched here.
   */
  public static Entity find(String name) {
    //cleanup
    name = name == null ? null : name.trim();

    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  public static Iterable<Entity> getAll() {
    return QueryOperations.queryGetAll(__ENTITY_TYPE__);
  }

  /**
   * The role names of every link type, as commands name them: the outward one and, for a directed type, the inward one.
   */
  public static Iterable<String> getLinkRoles() {
    // Uses the presentations, so outside the default locale the roles are the localized names;
    // toListSequence builds the list at this point rather than on each iteration.
    return Sequence.fromIterable(getAll()).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(Entity it) {
        IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "IssueLinkPrototype");
        return ((Boolean) PrimitiveAssociationSemantics.get(it, "directed", Boolean.class, null) ?
            Sequence.fromArray(new String[]{impl.getSourceToTargetPresentation(it), impl.getTargetToSourcePresentation(it)}) :
            Sequence.fromArray(new String[]{impl.getSourceToTargetPresentation(it)}));
      }
    }).toListSequence();
  }

  /**
   * The associations by which a subtask reaches its parent issue (the inward end of the Subtask link type).
   */
  public static Set<String> getSubtaskAssociations() {
    // With no Subtask type configured, the result is an empty set rather than a cache lookup.
    Entity subtask = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
    if (subtask == null) {
      return Collections.<String>emptySet();
    }
    // Looks up the cached association names for the inward end of the Subtask type.
    return ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(new DirectedLink(subtask, LinkDirection.INWARD));
  }

  /**
   * The number of links of this type between issues.
   */
  public int countUsages(Entity entity) {
    // Sums the outward association size over every issue, so each stored pair is counted once; an
    // undirected pair, stored only from its lower-id end, is not counted twice. The cost grows
    // with the number of issues.
    String outward = (String) PrimitiveAssociationSemantics.get(entity, "sourceToTargetAssociationName", String.class, null);
    int result = 0;
    for (Entity issue : QueryOperations.queryGetAll("Issue")) {
      result += AssociationSemantics.getToManySize(issue, outward);
    }
    return result;
  }

  /**
   * Delegates to the predefinedFieldService bean; the role-name checks in the flush trigger rely
   * on it.
   */
  public static boolean isPredefinedFieldName(String name) {
    return ((PredefinedNamesChecker) ServiceLocator.getBean("predefinedFieldService")).isPredefinedFieldName(name);
  }

  /**
   * Trims the argument and matches it against either the raw name or localizedName, returning the
   * first type found.
   */
  public static Entity findByName(String linkName) {
    //cleanup
    linkName = linkName == null ? null : linkName.trim();

    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new Or(new PropertyEqual("name", linkName), new PropertyEqual("localizedName", linkName))));
  }

  /**
   * Checks only the "$l" prefix: "$l7s" passes, and a null argument throws NullPointerException.
   */
  public static boolean isValidLinkName(String name) {
    return name.startsWith(ISSUE_LINK);
  }


  //helpers

  public static String trimName(String str) {
    // Each trim helper passes null through unchanged and otherwise strips leading and trailing
    // whitespace.
    return str == null ? null : str.trim();
  }
  public static String trimSourceToTarget(String str) {
    return str == null ? null : str.trim();
  }
  public static String trimTargetToSource(String str) {
    return str == null ? null : str.trim();
  }
  public static String trimLocalizedSourceToTarget(String str) {
    return str == null ? null : str.trim();
  }
  public static String trimLocalizedTargetToSource(String str) {
    return str == null ? null : str.trim();
  }
  public static String trimLocalizedName(String str) {
    return str == null ? null : str.trim();
  }

  public static boolean isEmpty(String str) {
    // A whitespace-only string is not empty here, though the fields it is applied to have already
    // been trimmed by the flush trigger.
    return str == null ? true : str.length() == 0;
  }
  public static boolean isNotEmptyLocalizedName(String str) {
    // The mirror of isEmpty: true only for a non-null string with at least one character.
    return str == null ? false : str.length() > 0;
  }
  public static boolean isNotEmptyLocalizedSourceToTarget(String str) {
    return str == null ? false : str.length() > 0;
  }
  public static boolean isNotEmptyLocalizedTargetToSource(String str) {
    return str == null ? false : str.length() > 0;
  }

  private static boolean isSameEntity(Object a, Object b) {
    // Null-safe equality in which two nulls count as equal; the two name comparisons below use the
    // same rule.
    return a != null ? a.equals(b) : a == b;
  }
  private static boolean nameEqualsDuplicate(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
  private static boolean nameEqualsSubtask(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

}
