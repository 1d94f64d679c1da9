/*
 * Writes the allowStatisticsCollection flag of the metadata entity inside _Txn.run, so a caller
 * needs no transaction of its own.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * Bean "applicationMetaDataAux": settings of the program's own data that the configuration parameters set.
 */
public class ApplicationMetaDataAux {
  public void setAllowStatisticsCollection(final boolean allow) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The entity is fetched from the bean on every call, and the boolean is boxed to Boolean
        // for the property.
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "allowStatisticsCollection", allow, Boolean.class);
      }
    });
  }
}
