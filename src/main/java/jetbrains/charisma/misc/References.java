/*
 * Holds string constants that name shared values such as a new user, a password, a reply's quoted
 * text or a minimum fetching interval; the private constructor blocks instantiation.
 */
package jetbrains.charisma.misc;

public class References {
    public static final String NEW_USER_REFERENCE = "newUser";
    public static final String PASSWORD_REFERENCE = "password";
    public static final String IN_REPLY_TEXT_REFERENCE = "inReplyToMessageText";
    public static final String RULE_MAINTAINER_REFERENCE = "ruleMaintainer";
    public static final String FROM_EMAIL_REFERENCE = "fromEmail";
    public static final String COMMAND_LIST_REFERENCE = "commandList";
    public static final String MIN_FETCHING_INTERVAL_REFERENCE = "minFetchingInterval";
    private References() {
    }
}
