/*
 * Declares lookups over a parse result: values grouped by field, values that stand alone, a set of
 * fields, saved-query values, and whether the result contains text search.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

public interface UsedValuesUtil {

    Map<IField, Iterable<IFieldValue>> getFieldValues(IParseResult parseResult);

    Iterable<IFieldValue> getAloneFieldValues(IParseResult parseResult);

    Iterable<IField> getHasFields(IParseResult parseResult);

    Iterable<ISavedQueryFieldValue> getSavedQueries(IParseResult parseResult);

    boolean hasTextSearch(IParseResult parseResult);

}
