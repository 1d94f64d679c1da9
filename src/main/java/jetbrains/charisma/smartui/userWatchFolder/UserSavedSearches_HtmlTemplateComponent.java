/*
 * Renders the current user's own saved searches as menu items. onEnter loads them, sorted by the
 * name property, into savedSearches. renderTemplate reads that field through the current template
 * component and writes a localized separator header followed by one link item per search. Nothing
 * is written when the user owns no saved searches, so render relies on onEnter having filled the
 * field first.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserSavedSearches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the query built in onEnter; it is walked twice during a render, once by the emptiness
   * check and once by the loop.
   */
  private Iterable<Entity> savedSearches;

  public UserSavedSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserSavedSearches", templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent() {
    super(null, null, "UserSavedSearches");
  }

  @Override
  protected void onEnter() {
    // Only saved searches owned by the current user are included, sorted by the SortByProperty on
    // "name".
    savedSearches = QueryOperations.query(SavedQueryImpl.getOwn(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), "SavedQuery", new SortByProperty(null, "name", true));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The separator header and the items are written only when at least one saved search exists,
    // so an empty list leaves no stray header.
    if (!(QueryOperations.isEmpty(((UserSavedSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).savedSearches))) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-menu-separator\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSavedSearches.My_Saved_Searches", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      for (Entity savedSearch : ((UserSavedSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).savedSearches) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");

        builderContext.append(" title=\"");
        // The title comes from the IssueFolder persistent class's getTitle, and the href comes
        // from SpecialFolders.getUrl with no extra query. Each is HTML-escaped because it sits
        // inside an attribute.
        builderContext.append(HtmlStringUtil.html(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "IssueFolder")).getTitle(savedSearch)));
        builderContext.append("\"");

        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(savedSearch, null)));
        builderContext.append("\"");

        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The link text is the name property, with IssueFolderImpl's null name as fallback,
        // HTML-escaped for element content.
        builderContext.append(HtmlStringUtil.html((((String) PrimitiveAssociationSemantics.get(savedSearch, "name", String.class, IssueFolderImpl.getNullName())))));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
  }
}
