/*
 * Supplies extra parser tree keys for a field; CustomFieldEditorManager concatenates the results
 * of all registered extenders.
 */
package jetbrains.charisma.plugins;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

import org.jetbrains.annotations.NotNull;

public interface FieldTreeKeyExtender {

    public Iterable<PrefixIterableKey<?>> getAdditionalTreeKeys(IField field, @NotNull IContext ctx);

}
