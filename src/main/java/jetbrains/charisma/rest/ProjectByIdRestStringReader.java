/*
 * Turns a REST string parameter into a project entity, registered with its base reader under the
 * name projectById; the ProjectImpl.findProject lookup runs inside _Txn.eval so it has a
 * transaction.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class ProjectByIdRestStringReader extends TransformerStringReader<Entity> {

  public ProjectByIdRestStringReader() {
    super("projectById");
  }

  public Entity fromString(final String source) {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity project = ProjectImpl.findProject(source);
        return project;
      }
    });
  }
}
