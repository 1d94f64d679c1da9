/*
 * Represents a user account that stands for an external service, identified by a service id and an
 * optional service URL. Creation goes through SuperUserImpl's _constructor, so the account is
 * registered like a super user and keeps every permission override that always returns true. Its
 * login, hashed password and full name are all built from the same fixed prefix plus the service
 * id. All three visible-name variants return one descriptive string built from the id and URL.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExternalServiceUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "ExternalServiceUser";

  /**
   * The fixed prefix joined to the service id gives the login, password and full name of each
   * service account.
   */
  private static final String SERVICE_USER_NAME = "service_54b53072540eeeb8f8e9343e71f28176_";


  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, ExternalServiceUserImpl.this);
  }


  protected Entity _constructor(String extenralServiceId, String externalServiceUrl, String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(entity, "serviceId", extenralServiceId, String.class);
    PrimitiveAssociationSemantics.set(entity, "serviceUrl", externalServiceUrl, String.class);
    PrimitiveAssociationSemantics.set(entity, "login", SERVICE_USER_NAME + extenralServiceId, String.class);
    // The password is stored hashed and comes from the same value as the login, so it can be
    // derived from the service id.
    PrimitiveAssociationSemantics.setHashed(entity, "password", SERVICE_USER_NAME + extenralServiceId);
    PrimitiveAssociationSemantics.set(entity, "fullName", SERVICE_USER_NAME + extenralServiceId, String.class);

    return entity;
  }

  public boolean isService(Entity entity) {
    return true;
  }


  @Override
  public String getVisibleName(Entity entity) {
    // The name methods resolve the registered class instance for the entity and call the private
    // getName on it, so every variant returns the same text.
    return ((ExternalServiceUserImpl) DnqUtils.getPersistentClassInstance(entity, "ExternalServiceUser")).getName(entity);
  }


  @Override
  public String getVisibleNameWithLogin(Entity entity) {
    return ((ExternalServiceUserImpl) DnqUtils.getPersistentClassInstance(entity, "ExternalServiceUser")).getName(entity);
  }


  @Override
  public String getVisibleNameWithLoginAndEmail(Entity entity) {
    return ((ExternalServiceUserImpl) DnqUtils.getPersistentClassInstance(entity, "ExternalServiceUser")).getName(entity);
  }

  private String getName(Entity entity) {
    // A missing URL becomes an empty string. For example, id "42" with no URL gives "External
    // Service User 42 ", with a trailing space, while the id itself is concatenated as is even
    // when null.
    return "External Service User " + PrimitiveAssociationSemantics.get(entity, "serviceId", String.class, null) + " " + (PrimitiveAssociationSemantics.get(entity, "serviceUrl", String.class, null) == null ? "" : PrimitiveAssociationSemantics.get(entity, "serviceUrl", String.class, null));
  }

  public static Entity constructor(String extenralServiceId, String externalServiceUrl) {
    return ((ExternalServiceUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(extenralServiceId, externalServiceUrl, __ENTITY_TYPE__);
  }
}
