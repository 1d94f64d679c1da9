package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.jetbrains.annotations.Nullable;

/**
 * Applies shortcut sets to the shared "keyContainer" bean and exports its current state as a
 * Shortcuts model. The first apply call snapshots the container's keystrokes as the defaults and
 * changes nothing. Every later call first restores that snapshot, then overlays the JSON, so sets
 * never stack on each other. applyCurrent chooses the JSON from the currently selected
 * ShortcutsJSON entity, and validate checks an upload before it is stored.
 */
public class ShortcutsUtil {

    /**
     * Filled lazily on the first applyDefault call with the container state at that moment; later
     * calls restore that state.
     */
    private static Shortcuts DEFAULT_SHORTCUTS = null;

    public static Shortcuts exportCurrent() throws IOException {
        final Shortcuts shortcuts = new Shortcuts();
        // The title is read inside a transaction because it comes from a persistent entity; the
        // keystrokes themselves come from the in-memory container.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                shortcuts.setTitle((String) PrimitiveAssociationSemantics.get(SuppliedShortcuts.getCurrentShortcutsJSON(), "title", String.class, null));
            }
        });
        shortcuts.setShortcuts(ListSequence.fromList(new ArrayList<Shortcuts.Shortcut>()));
        for (IKeyStroke lks : ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStrokes()) {
            shortcuts.getShortcuts().add(ShortcutsDecoderEncoder.getShortcut(asLocalizedKeyStroke(lks, LocalizedKeyStroke.class)));
        }
        return shortcuts;
    }

    public static Shortcuts readShortcuts(InputStream data) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Uses a default ObjectMapper, so parse and mapping errors surface as IOException
        // subclasses.
        Shortcuts shortcuts = mapper.readValue(data, Shortcuts.class);
        return shortcuts;
    }

    private static void applyConcrete(Shortcuts shortcuts) {
        List<IKeyStroke> keys = ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStrokes();
        // Shortcuts whose names are unknown to the container are skipped.
        for (Shortcuts.Shortcut shc : shortcuts.getShortcuts()) {
            final LocalizedKeyStroke ks = ShortcutsDecoderEncoder.getLocalizedKeyStroke(shc);
            if (ks == null) {
                continue;
            }
            // Drops every keystroke with the same name and appends the rebuilt one, so a replaced
            // entry moves to the end: [A, B, C] with B replaced becomes [A, C, B'].
            ListSequence.fromList(keys).removeWhere(new IWhereFilter<IKeyStroke>() {
                public boolean accept(IKeyStroke it) {
                    return it.getName().equals(ks.getName());
                }
            }).addElement(ks);
        }
        // Writes the edited list back to the container.
        asKeyContainer((IKeyContainer) ServiceLocator.getBean("keyContainer"), KeyContainer.class).setKeyStrokes(keys);
    }

    public static void applyDefault() throws IOException {
        if (DEFAULT_SHORTCUTS == null) {
            // On the first call nothing is applied; the current state simply becomes the defaults.
            DEFAULT_SHORTCUTS = exportCurrent();
        }
        else {
            applyConcrete(DEFAULT_SHORTCUTS);
        }
    }

    public static void apply(@Nullable InputStream data) throws IOException {
        // Restoring the defaults first makes each applied set start from the same baseline.
        applyDefault();
        if (data != null) {
            applyConcrete(readShortcuts(data));
        }
    }

    public static void applyCurrent() throws IOException {
        Entity json = SuppliedShortcuts.getCurrentShortcutsJSON();
        // The defaults entity carries no JSON, so it applies only the default snapshot.
        if (!(EntityOperations.equals(json, SuppliedShortcuts.getDefaults()))) {
            apply(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(json, "data"), "content"));
        }
        else {
            apply(null);
        }
    }

    public static Shortcuts validate(String name, InputStream dataStream) {
        // The check on the suffix is case-sensitive: "keys.JSON" is rejected.
        if (name.endsWith(".json")) {
            try {
                Shortcuts shc = readShortcuts(dataStream);
                return shc;
            }
            catch (Exception ioe) {
                // Any parse failure is wrapped in a LogicException whose message is the localized
                // text followed by the cause's message.
                throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.JSON_file_is_not_valid") + ioe.getMessage());
            }
        }
        else {
            throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.Please_select_JSON_file_json"));
        }
    }

    private static <T> T asLocalizedKeyStroke(Object o, Class<T> type) {
        return (type.isInstance(o) ? (T) o : null);
    }

    private static <T> T asKeyContainer(Object o, Class<T> type) {
        return (type.isInstance(o) ? (T) o : null);
    }

}
