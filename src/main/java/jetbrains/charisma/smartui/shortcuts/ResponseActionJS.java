/*
 * Looks up the current custom shortcut set in a store session and, unless it is the default set,
 * reads its stored JSON content and turns it into JavaScript. doAction copies the blob into memory
 * before the session ends, then writes the script to the response. writeJS emits an update helper
 * and one update call per entry of the "shortcuts" array.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;

import webr.framework.runtime.response.ResponseAction;

/**
 * Responds with JavaScript that applies the current custom shortcuts.
 */
abstract public class ResponseActionJS implements ResponseAction {

    abstract protected void process(PrintWriter writer)
            throws IOException;

    public void doAction(HttpServletResponse r)
            throws IOException {
        // Only a session that did not exist before this call is committed or aborted below; an
        // outer session is left open for its owner.
        boolean startTxn = DnqUtils.getCurrentTransientSession() == null;
        Entity js;
        final InputStream data;

        // stays true unless the blob was read; the session is then aborted (also on early return)
        boolean failed = true;
        TransientStoreSession currentTxn = DnqUtils.beginTransientSession();
        try {
            js = SuppliedShortcuts.getCurrentShortcutsJSON();
            // When the defaults are current, nothing is written and no content type is set.
            if (EntityOperations.equals(js, SuppliedShortcuts.getDefaults())) {
                return;
            }
            // The blob is copied fully into memory so the stream stays readable after the session
            // is closed.
            data = new ByteArrayInputStream(IOUtils.toByteArray(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(SuppliedShortcuts.getCurrentShortcutsJSON(), "data"), "content")));
            failed = false;
        } finally {
            if (startTxn && currentTxn.isOpened()) {
                if (failed) currentTxn.abort(); else currentTxn.commit();
            }
        }

        r.setContentType("text/javascript");
        r.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        writeJS(data, r.getWriter());
    }

    public static void writeJS(InputStream data, PrintWriter pw) throws IOException {
        ObjectMapper om = new ObjectMapper();
        JsonNode root = om.readTree(data);

        String[] maps = new String[]{"SmartUIShortCuts", "SprintShortcuts"};

        pw.println("var update = function(name, variants) {");
        for (String map : maps) {
            // A name is replaced only when that global map exists and already holds the name, so
            // unknown names are ignored.
            pw.println("if ((typeof " + map + " != \"undefined\") && (" + map + "[name] != undefined)) {");
            pw.println(map + "[name] = variants; }");
        }
        pw.println("}");

        pw.println("var variants = undefined;");

        // path() yields a missing node when "shortcuts" is absent, so the loop then runs zero
        // times.
        for (JsonNode sc1 : root.path("shortcuts")) {
            // Serialising through Jackson escapes quotes, giving valid JavaScript literals.
            pw.println("variants = " + om.writeValueAsString(sc1.get("variants")) + ";");
            pw.println("update(" + om.writeValueAsString(sc1.get("name").asText()) + ", variants);");
        }

    }
}
