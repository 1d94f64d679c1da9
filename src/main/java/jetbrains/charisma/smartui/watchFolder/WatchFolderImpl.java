package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.BadCharsException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.NullPropertyException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.lang.StringUtils;

public class WatchFolderImpl extends IssueFolderImpl {
  private static String __ENTITY_TYPE__ = "WatchFolder";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  protected Entity _constructor(String name, String _entityType_) {
    Entity object = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(object, "name", name, String.class);
    return object;
  }

  public void executeBeforeFlushTrigger(Entity object) {
    super.executeBeforeFlushTrigger(object);
    if (EntityOperations.isRemoved(object)) {
      return;
    }
    String name = (String) PrimitiveAssociationSemantics.get(object, "name", String.class, IssueFolderImpl.getNullName());
    if (StringUtils.isBlank(name)) {
      throw new ConstraintsValidationException(new NullPropertyException((TransientEntity) object, "name"));
    }
    if (!isValidName(name)) {
      throw new ConstraintsValidationException(new BadCharsException((TransientEntity) object, "name", "name", RESTRICTED_CHARS));
    }
    PrimitiveAssociationSemantics.set(object, "name", name == null ? null : name.trim(), String.class);
  }


  public static Entity constructor(String name) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }


  public static final String RESTRICTED_CHARS = "<>";

  public static final int MAX_LENGHT = 150;


  private static boolean isValidName(String name) {
    return name == null || name.length() == 0 || name.indexOf('<') < 0 && name.indexOf('>') < 0 && name.indexOf('&') < 0 && name.indexOf(',') < 0;
  }

  public static String toValidName(String name) {
    name = name.replace('<', '(');
    name = name.replace('>', ')');
    name = name.replace('&', '_');
    name = name.replace(',', '_');
    return name;
  }
}
