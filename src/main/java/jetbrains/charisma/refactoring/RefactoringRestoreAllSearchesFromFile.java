/*
 * A refactoring that runs only when a system property is set and rewrites the name and query of
 * SavedQuery entities from a tab-separated file in the user's home directory. Each row supplies an
 * entity id, a name and a query. Rows that are short or have an empty name or query are skipped.
 * Rows whose entity has been removed are logged and skipped. Any I/O failure stops the run and is
 * rethrown unchecked.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRestoreAllSearchesFromFile extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringRestoreAllSearchesFromFile.class);

    @Override
    public boolean shouldApply(final Entity e) {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case. The entity argument is not consulted, so every entity gets the same answer.
        return Boolean.getBoolean("jetbrains.youtrack.refactoring.restoreAllSearchesFromFile");
    }

    @Override
    public void apply(final Entity e) {
        try {
            // Reads <user.home>/teamsysdata/sq.tsv as UTF-8. A missing file raises
            // FileNotFoundException, which is an IOException and is wrapped below.
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(System.getProperty("user.home") + File.separator + "teamsysdata" + File.separator + "sq.tsv"), "UTF-8"));
            final TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // split drops trailing empty fields, so "5-1\tname\t" yields two elements and
                // fails the length check. Columns after the third are ignored.
                final String[] queryData = line.split("\t");
                // skip blank or incomplete rows (id, name, query expected)
                if (queryData.length < 3) {
                    continue;
                }
                final String name = queryData[1];
                final String query = queryData[2];
                // An empty middle field, as in "5-1\t\tquery", arrives as "" and the row is
                // skipped.
                if (name == null || name.length() == 0 || query == null || query.length() == 0) {
                    continue;
                }
                // The first column must be text the session can turn into an EntityId.
                final EntityId id = session.toEntityId(queryData[0]);
                try {
                    final Entity savedQuery = DnqUtils.cast(session.getEntity(id), "SavedQuery");
                    PrimitiveAssociationSemantics.set(savedQuery, "name", name, String.class);
                    PrimitiveAssociationSemantics.set(savedQuery, "query", query, String.class);
                } catch (EntityRemovedInDatabaseException ignore) {
                    // A deleted entity only logs a warning, and the loop moves on to the next row.
                    if (log.isWarnEnabled()) log.warn("SavedQuery " + id + " was removed");
                }
            }
        } catch(IOException ioe) {
            // Wrapping aborts the remaining rows. Rows already processed keep their new values in
            // the session.
            throw new RuntimeException(ioe);
        }
    }
}
