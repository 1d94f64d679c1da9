/*
 * Holds the custom field editors and tree key extenders set through its setters. It picks the
 * editor template for a field and gathers extra tree keys from all extenders.
 */
package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

import org.jetbrains.annotations.NotNull;

public class CustomFieldEditorManager {

    private List<FieldTreeKeyExtender> myTreeKeyExtenders;
    /**
     * Starts as an empty list, while myTreeKeyExtenders starts null until its setter runs.
     */
    private List<CustomFieldEditor> myEditors = new ArrayList<CustomFieldEditor>();
    private String myBundleElementDialog;

    /**
     * The template of the first editor that can edit the field, or null.
     */
    public String getEditorTemplateName(Entity prototype, Entity projectCustomField) {
        // List order decides: the first compatible editor wins, and null is returned when none
        // match or the list is empty.
        for (CustomFieldEditor editor : myEditors) {
            if (editor.isCompatible(prototype, projectCustomField)) {
                return editor.getEditorTemplateName();
            }
        }
        return null;
    }

    public void setEditors(List<CustomFieldEditor> value) {
        myEditors = value;
    }

    public String getBundleElementDialog() {
        return myBundleElementDialog;
    }

    public void setBundleElementDialog(String value) {
        myBundleElementDialog = value;
    }

    /**
     * Concatenates the keys from every extender in list order, passing the same field and context
     * to each.
     */
    public Iterable<PrefixIterableKey<?>> getAdditionalTreeKeys(final IField field, @NotNull final IContext ctx) {
        return ListSequence.fromList(getTreeKeyExtenders()).translate(new ITranslator2<FieldTreeKeyExtender, PrefixIterableKey<?>>() {
            public Iterable<PrefixIterableKey<?>> translate(FieldTreeKeyExtender it) {
                return it.getAdditionalTreeKeys(field, ctx);
            }
        });
    }

    public List<FieldTreeKeyExtender> getTreeKeyExtenders() {
        return myTreeKeyExtenders;
    }

    public void setTreeKeyExtenders(List<FieldTreeKeyExtender> value) {
        myTreeKeyExtenders = value;
    }
}
