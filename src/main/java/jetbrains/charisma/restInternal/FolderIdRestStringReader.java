/*
 * Resolves a "folderId" transformer string to a folder entity through IssueFolderUtil.findById
 * inside a transaction. FolderResource binds its {folder} path segment through this name and
 * handles a null result itself.
 */
package jetbrains.charisma.restInternal;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class FolderIdRestStringReader extends TransformerStringReader<Entity> {
  public FolderIdRestStringReader() {
    super("folderId");
  }

  @Override
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return IssueFolderUtil.findById(source);
      }
    });
  }
}
