/*
 * Resolves a REST string parameter to an issue entity inside one _Txn.eval. It first tries
 * IssueImpl.fromId, then falls back to the generic typeConvertManager conversion cast to Issue. It
 * throws RESTNotFoundException only when both lookups come back null.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Reads issue by id. Throws error if issue doesn't exist.
 *
 */
public class IssueByIdRestStringReader extends TransformerStringReader<Entity> {

  public IssueByIdRestStringReader() {
    super("issueById");
  }

  public Entity fromString(final String valueToDeserialize) {
    return (Entity)_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity result = IssueImpl.fromId(valueToDeserialize);
        if (EntityOperations.equals(result, null)) {
          // This fallback runs only when fromId finds nothing, so a string that fromId recognises
          // never reaches the generic converter.
          result = DnqUtils.cast(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(valueToDeserialize, Entity.class.getName()), "Issue");
        }
        if (EntityOperations.equals(result, null)) {
          // The message is fixed and not localized, unlike the entity and folder readers.
          throw new RESTNotFoundException("Issue not found.");
        }
        return result;
      }
    });
  }
}
