// Stand-in for the maker's transient store: a constant of a persistent enum, one entity of the enum's type named by
// its property "__ENUM_CONST_NAME__" (made by DnqUtils.setPersistentEnumContainer).
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.entitystore.Entity;

public abstract class EnumConst {
  private final String name;

  public EnumConst(String name, String entityType, Container container) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Sets the properties of the constant's entity.
   */
  public abstract void update(Entity entity);

  public interface Container {
    EnumConst[] getAll();

    Container[] getReferencedEnums();

    void initStaticVariables();
  }
}
