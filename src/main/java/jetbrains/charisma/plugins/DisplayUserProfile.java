/*
 * Per-user display settings read and written through getter and setter pairs: flags for issue page
 * panels, activity stream contents, comment order and date style, plus a UI theme name and the
 * first day of the week. getUser returns the user these settings belong to.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface DisplayUserProfile {

    boolean isExceptionsExpanded();

    boolean isShowSimilarIssues();

    boolean isShowVcsPromo();

    boolean isFeedSortAsc();

    boolean isShowPropertiesOnTheLeft();

    boolean isDistractionFreeMode();

    boolean isNaturalCommentsOrder();

    boolean isShowCommentsInActivityStream();

    boolean isShowWorkItemsInActivityStream();

    boolean isShowVcsChangesInActivityStream();

    boolean isShowReviewsInActivityStream();

    boolean isShowLinksUnderDescription();
    
    boolean isExpandChangesInActivityStream();

    boolean isLinksPanelExpanded();

    boolean isUseAbsoluteDates();

    String getUiTheme();

    Entity getUser();

    void setExceptionsExpanded(boolean b);

    void setShowSimilarIssues(boolean showSimilarIssues);

    void setShowVcsPromo(boolean showVcsPromo);

    void setFeedSortAsc(boolean feedSortAsc);

    void setShowPropertiesOnTheLeft(boolean value);

    void setDistractionFreeMode(boolean value);

    void setNaturalCommentsOrder(boolean value);

    void setShowCommentsInActivityStream(boolean value);

    void setShowWorkItemsInActivityStream(boolean value);

    void setShowVcsChangesInActivityStream(boolean value);

    void setShowReviewsInActivityStream(boolean value);

    void setShowLinksUnderDescription(boolean value);

    void setUiTheme(String value);

    void setLinksPanelExpanded(boolean expanded);

    /**
     * Unlike most setters here, this one and setUseAbsoluteDates take a boxed Boolean, while their
     * getters return a primitive boolean.
     */
    void setExpandChangesInActivityStream(Boolean b);

    void setUseAbsoluteDates(Boolean b);

    int getFirstDayOfWeek();

    void setFirstDayOfWeek(int value);
}
