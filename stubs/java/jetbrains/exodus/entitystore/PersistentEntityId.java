// Stand-in for the maker's entity store: an entity id; its string form "typeId-localId" is used in URLs.
package jetbrains.exodus.entitystore;

public class PersistentEntityId implements EntityId {
  private final int typeId;
  private final long localId;

  public PersistentEntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public int compareTo(EntityId other) {
    int result = Integer.compare(typeId, other.getTypeId());
    return result != 0 ? result : Long.compare(localId, other.getLocalId());
  }

  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).getTypeId() == typeId && ((EntityId) o).getLocalId() == localId;
  }

  public int hashCode() {
    return 31 * typeId + Long.hashCode(localId);
  }

  public String toString() {
    return typeId + "-" + localId;
  }

  public static EntityId toEntityId(String id) {
    int dash = id.indexOf('-');
    if (dash <= 0) {
      throw new IllegalArgumentException("Invalid entity id: " + id);
    }
    return new PersistentEntityId(Integer.parseInt(id.substring(0, dash)), Long.parseLong(id.substring(dash + 1)));
  }
}
