/*
 * Turns a REST string into a comment entity inside a transaction, under the transformer name
 * "commentOrDraftById". Any string other than "new" is converted by the typeConvertManager bean
 * and cast to BaseComment. If that gives null, a RESTNotFoundException is raised instead of
 * returning null.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CommentOrDraftByIdRestStringReader extends TransformerStringReader<Entity> {
  public CommentOrDraftByIdRestStringReader() {
    super("commentOrDraftById");
  }

  @Override
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // This check comes before conversion, so "new" never reaches the type converter and never
        // triggers the not-found error; callers get null for it.
        if ("new".equals(source)) {
          return null;
        }
        Entity result = DnqUtils.<Entity>cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "BaseComment");
        if (EntityOperations.equals(result, null)) {
          throw new RESTNotFoundException("Comment not found.");
        }
        return result;
      }
    });
  }
}
