/*
 * Declares an error message whose context-aware variant falls back to the plain message by
 * default.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.youtrack.api.parser.IContext;

public interface ParseError {

    String getMessage();

    default String getMessage(IContext context) {
        return getMessage();
    }
}
