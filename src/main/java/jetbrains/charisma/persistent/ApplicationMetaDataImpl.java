package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Locale;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.LocaleUtils;

import webr.framework.url.UrlUtil;

/**
 * The one entity of the program's own data (bean "applicationMetaData"): the language of the program, the
 * counter of link type ids, the data migrations applied (entities RefactoringDescriptor), limits of uploads and
 * exports.
 */
public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ApplicationMetaData";
  public static final int DEFAULT_MAX_EXPORT_ITEMS = 500;
  public static final long DEFAULT_MAX_UPLOAD_FILE_SIZE = 10L * 1024 * 1024;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity metaData = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(metaData, "maxExportItems", DEFAULT_MAX_EXPORT_ITEMS, Integer.class);
    PrimitiveAssociationSemantics.set(metaData, "maxUploadFileSize", DEFAULT_MAX_UPLOAD_FILE_SIZE, Long.class);
    PrimitiveAssociationSemantics.set(metaData, "lastLinkId", 0L, Long.class);
    return metaData;
  }

  /**
   * The entity of the bean "applicationMetaData": the one there is, made (and committed) on the first call.
   */
  public static Entity findOrCreate() {
    return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll(__ENTITY_TYPE__));
        return result != null ? result : ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
      }
    });
  }

  public boolean refactoringApplied(String name, Entity metaData) {
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", name))));
  }

  /**
   * Records that the data migration of the name ran (an entity RefactoringDescriptor with uid = name).
   */
  public void saveAsAppliedRefactoring(final String name, Entity metaData) {
    new DnqUtils.QueryingEntityCreator("RefactoringDescriptor") {
      public Iterable<Entity> query() {
        return QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", name));
      }

      public void created(Entity descriptor) {
        PrimitiveAssociationSemantics.set(descriptor, "uid", name, String.class);
        PrimitiveAssociationSemantics.set(descriptor, "applied", System.currentTimeMillis(), Long.class);
      }
    }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  /**
   * A new id for a link type; link types name their associations after it.
   */
  public long getNextLinkId(Entity metaData) {
    long next = (Long) PrimitiveAssociationSemantics.get(metaData, "lastLinkId", Long.class, null) + 1;
    PrimitiveAssociationSemantics.set(metaData, "lastLinkId", next, Long.class);
    return next;
  }

  public String getLogoUrl(Entity metaData) {
    return UrlUtil.getClasspathResourceUri("smartui/img/logo.png", true);
  }

  /**
   * The identifier of the program's language ("de", "en_US"): the one set, or the default one.
   */
  public String getLocaleInternalIdentifier(Entity metaData) {
    String locale = (String) PrimitiveAssociationSemantics.get(metaData, "locale", String.class, null);
    return locale != null ? locale : LocaleUtil.DEFAULT_LOCALE.toString();
  }

  public Locale getLocaleData(Entity metaData) {
    return LocaleUtils.toLocale(getLocaleInternalIdentifier(metaData));
  }

  public void setLocaleData(Locale locale, Entity metaData) {
    PrimitiveAssociationSemantics.set(metaData, "locale", locale.toString(), String.class);
  }

  /**
   * The program's language.
   */
  public static Locale getLocale() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Locale>() {
      public Locale invoke() {
        Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
        return ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, __ENTITY_TYPE__)).getLocaleData(metaData);
      }
    });
  }
}
