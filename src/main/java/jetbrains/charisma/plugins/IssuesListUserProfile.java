package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;

/**
 * Per-user issue list settings: tree view, sidebar and section expansion flags, text-relevance
 * sorting, detail level and the set of visible fields.
 */
public interface IssuesListUserProfile {

    boolean isIssueListTreeView();

    boolean isShowSidebar();

    boolean isProjectsExpanded();

    boolean isSavedSearchesExpanded();

    boolean isTagsExpanded();

    boolean isSortTextByRelevance();

    Entity getUser();

    int getIssueListDetailLevel();

    void setIssueListTreeView(boolean value);

    void setProjectsExpanded(boolean projectsExpanded);

    void setSavedSearchesExpanded(boolean savedSearchesExpanded);

    void setTagsExpanded(boolean tagsExpanded);

    void setShowSidebar(boolean value);

    void setIssueListDetailLevel(int value);

    /**
     * Changes one field's visibility; getVisibleFields returns the fields currently shown.
     */
    void setFieldVisible(@NotNull IField field, boolean visible);

    void setSortTextByRelevance(boolean sortTextByRelevance);

    Iterable<IField> getVisibleFields();

}
