/*
 * Persistent class for TextIndexSettings entities: run registers this instance under that entity
 * type, and each new entity is filled in by the text index settings factory right after base
 * construction.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.textindex.TextIndexSettingsFactory;

public class TextIndexSettingsImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "TextIndexSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    ((TextIndexSettingsFactory) ServiceLocator.getBean("textIndexSettingsFactory")).initSettings(entity);
    return entity;
  }

  public static Entity constructor() {
    // Works only after run has registered the instance, because the lookup is by entity type.
    return ((TextIndexSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static void init() {
    // Flushes pending changes in the current transient session before the factory sets up the text
    // index manager from the settings bean and reindexes.
    DnqUtils.getCurrentTransientSession().flush();

    ((TextIndexSettingsFactory) ServiceLocator.getBean("textIndexSettingsFactory")).initTextIndexManagerAndReindex((Entity) ServiceLocator.getBean("textIndexSettings"));
  }

}
