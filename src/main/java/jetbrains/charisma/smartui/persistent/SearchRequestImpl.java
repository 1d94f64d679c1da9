/*
 * When run, registers itself under "SearchRequest". constructor builds a request with default page
 * size, tree view off, a starting field mask and detail level PROPERTIES, then links it both ways
 * to the user. mask reads each predefined field's bit from its bean.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

/**
 * A user's issue list settings and saved searches (entity SearchRequest, link "searchRequest" of the user,
 * children "savedQueries"); PersistentUserSearchRequest reads and writes them.
 */
public class SearchRequestImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SearchRequest";
  /**
   * PersistentUserSearchRequest also returns this value when a request has no "pageSize".
   */
  public static final int DEFAULT_PAGE_SIZE = 25;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String _entityType_) {
    Entity request = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(request, "pageSize", DEFAULT_PAGE_SIZE, Integer.class);
    PrimitiveAssociationSemantics.set(request, "showHierarchy", false, Boolean.class);
    // The starting mask is the OR of the bits of three predefined field beans, so only those
    // fields show at first; each bean is looked up by name through ServiceLocator.
    PrimitiveAssociationSemantics.set(request, "visibilityMask", mask("predefinedFieldBy") | mask("predefinedFieldComments") | mask("predefinedFieldTag"), Integer.class);
    DirectedAssociationSemantics.setToOne(request, "detailLevel", DetailLevelImpl.PROPERTIES.get());
    // Both directions are set: PersistentUserSearchRequest.getOwner follows "owner", and the user
    // reaches the request through "searchRequest".
    DirectedAssociationSemantics.setToOne(request, "owner", user);
    DirectedAssociationSemantics.setToOne(user, "searchRequest", request);
    return request;
  }

  private static int mask(String fieldBean) {
    return ((IField) ServiceLocator.getBean(fieldBean)).getVisibilityMask();
  }

  /**
   * The search request of the user, made with the default settings.
   */
  public static Entity constructor(Entity user) {
    // Uses the instance registered by run to build the entity.
    return ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }
}
