package jetbrains.charisma.plugins;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

import org.jetbrains.annotations.NotNull;

public class CustomFieldEditorManager {

    private List<FieldTreeKeyExtender> myTreeKeyExtenders;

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
