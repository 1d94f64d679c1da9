/*
 * Adds and removes the Issue-to-Issue association that an issue link prototype defines in the
 * shared model metadata bean. The class has only static methods and a private constructor, so it
 * is never built by outside code. The association is keyed by the prototype's outward association
 * name, read through the AbstractIssueLinkPrototype instance.
 */
package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;

public class IssueLinkPrototypeRegisterUtil extends AppLifecycleListenerAdapter {
  private IssueLinkPrototypeRegisterUtil() {
  }

  public static void registerPrototype(Entity prototype) {
    // The hasAssociation check makes repeated registration of the same prototype a no-op instead
    // of adding a second association.
    if (!(((ModelMetaDataImpl)((ModelMetaData)ServiceLocator.getBean("modelMetaData"))).hasAssociation("Issue", "Issue", ((AbstractIssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractIssueLinkPrototype")).getAssociationName(true, prototype)))) {
      ((ModelMetaData)ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", "Issue", AssociationType.Undirected, ((AbstractIssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractIssueLinkPrototype")).getAssociationName(true, prototype), AssociationEndCardinality._0_n, false, true, false, true, ((AbstractIssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractIssueLinkPrototype")).getAssociationName(false, prototype), AssociationEndCardinality._0_n, false, true, false, true);
    }
  }

  /**
   * Removes by the outward name alone, the same key that registerPrototype checks and adds under.
   */
  public static void unRegisterPrototype(Entity prototype) {
    ((ModelMetaData)ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((AbstractIssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractIssueLinkPrototype")).getAssociationName(true, prototype));
  }
}
