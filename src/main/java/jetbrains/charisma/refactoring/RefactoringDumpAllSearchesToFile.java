/*
 * Refactoring that writes every SavedQuery as a UTF-8 tab-separated line to teamsysdata/sq.tsv
 * under the user's home directory. Each line holds the entity id, the name and the query. An
 * IOException while opening or writing is logged as an error and not rethrown, so apply returns
 * normally. This refactoring does not record itself as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDumpAllSearchesToFile extends Refactoring {
    protected static Log log = LogFactory.getLog(RefactoringDumpAllSearchesToFile.class);

    public RefactoringDumpAllSearchesToFile() {
    }

    public boolean shouldApply(Entity ApplicationMetaData) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
        // other value, or no value, gives false.
        return Boolean.getBoolean("jetbrains.youtrack.refactoring.dumpAllSearchesToFile");
    }

    public void apply(Entity ApplicationMetaData) {
        try {
            // FileOutputStream truncates an existing file. It throws if the teamsysdata directory
            // does not exist, and that case ends in the catch below.
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(System.getProperty("user.home") + File.separator + "teamsysdata" + File.separator + "sq.tsv"), "UTF-8"));
            try {
                for (Entity sq : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("SavedQuery")))) {
                    w.append(sq.toIdString());
                    w.append('\t');
                    // A missing name falls back to IssueFolderImpl.getNullName().
                    w.append(PrimitiveAssociationSemantics.<String>get(sq, "name", String.class, IssueFolderImpl.getNullName()));
                    w.append('\t');
                    // A missing query yields null, which Writer.append writes as the text "null".
                    w.append(PrimitiveAssociationSemantics.<String>get(sq, "query", String.class, null));
                    w.append('\n');
                }
            } finally {
                // Closing in finally flushes the buffer and releases the file even when a write
                // throws.
                w.close();
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Can't dump searches", e);
            }
        }
    }
}
