package jetbrains.youtrack.textindex;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.maintenance.TextIndexSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * Makes the settings of the text index (the one TextIndexSettings entity) and builds the index from them.
 */
public class TextIndexSettingsFactory {
  public static final String LANGUAGE = "english";

  public TextIndexSettingsFactory() {
  }

  /**
   * The settings entity (bean "textIndexSettings"): the existing one, or a new one.
   */
  public static Entity findOrCreateSettings() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity settings = QueryOperations.getFirst(QueryOperations.queryGetAll("TextIndexSettings"));
        return settings != null ? settings : TextIndexSettingsImpl.constructor();
      }
    });
  }

  /**
   * Fills new settings: the language whose word forms the index folds together.
   */
  public void initSettings(Entity settings) {
    PrimitiveAssociationSemantics.set(settings, "language", LANGUAGE, String.class);
  }

  public void initTextIndexManagerAndReindex(Entity settings) {
    if (!(LANGUAGE.equals(PrimitiveAssociationSemantics.get(settings, "language", String.class, null)))) {
      initSettings(settings);
    }
    ((TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager")).reindex();
  }
}
