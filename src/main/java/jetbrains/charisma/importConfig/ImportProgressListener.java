/*
 * Counts, after each flush, the issues the flush added to projects marked needsToContinueImport,
 * and logs one line per project. The three hooks that run before the flush or after a constraint
 * failure do nothing. Counting happens only while info logging is on.
 */
package jetbrains.charisma.importConfig;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean "importTransactionListener": a project whose issues are being imported is marked needsToContinueImport;
 * this listener reports, after each flush, how many issues the import added to such projects.
 */
public class ImportProgressListener implements ImportTransactionListener {
  protected static Log log = LogFactory.getLog(ImportProgressListener.class);

  public void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
  }

  public void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
  }

  public void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> violations) {
  }

  public void flushed(TransientStoreSession session, Set<TransientEntityChange> changes) {
    // A flush without a change set, or with info logging off, skips the counting entirely.
    if (changes == null || !(log.isInfoEnabled())) {
      return;
    }
    Map<String, Integer> imported = new HashMap<String, Integer>();
    for (TransientEntityChange change : changes) {
      Entity entity = change.getTransientEntity();
      // Only newly added issues count; issues that were changed or removed are ignored.
      if (change.getChangeType().equals(EntityChangeType.ADD) && DnqUtils._instanceOf(entity, "Issue")) {
        Entity project = AssociationSemantics.getToOne(entity, "project");
        if ((Boolean) PrimitiveAssociationSemantics.get(project, "needsToContinueImport", Boolean.class, null)) {
          String shortName = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
          // Counts by the project's short name: three added issues in project ABC give "Imported 3
          // issues into project ABC".
          imported.put(shortName, imported.containsKey(shortName) ? imported.get(shortName) + 1 : 1);
        }
      }
    }
    // The HashMap gives the projects in no set order.
    for (Map.Entry<String, Integer> entry : imported.entrySet()) {
      log.info("Imported " + entry.getValue() + " issues into project " + entry.getKey());
    }
  }
}
