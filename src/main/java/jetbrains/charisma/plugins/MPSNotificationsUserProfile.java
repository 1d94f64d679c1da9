package jetbrains.charisma.plugins;

/**
 * Read-only per-user flags for notification channels and automatic watching on comment, vote and
 * update.
 */
public interface MPSNotificationsUserProfile {

    boolean isJabberNotificationsEnabled();

    boolean isEmailNotificationsEnabled();

    boolean isAutoWatchOnComment();

    boolean isAutoWatchOnVote();

    boolean isAutoWatchOnUpdate();

}
