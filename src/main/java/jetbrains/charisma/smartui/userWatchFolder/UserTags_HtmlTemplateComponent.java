/*
 * Renders a "My Tags" menu section that lists the current user's tags as links, with the user's
 * star tag placed first when there is one. onEnter gathers the tags once into userTags through
 * getOwnTags. renderTemplate reads that field back through the builder context's current component
 * and writes a localized separator header, then one list item per tag. Each item links to the
 * tag's folder URL, carries the tag's CSS class plus star icon classes when the star service
 * reports it as the star, and shows a name shortened by getTagName. When the list is empty nothing
 * is written at all.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserTags_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Holds null until onEnter runs, and renderTemplate reads it, so the tags must be loaded before
   * rendering.
   */
  private Iterable<Entity> userTags = null;

  public UserTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form: no action controller, no parent, and the default template name "UserTags".
   */
  public UserTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTags", templateParameters);
  }

  public UserTags_HtmlTemplateComponent() {
    super(null, null, "UserTags");
  }

  /**
   * Loads the tags once per entry, so the emptiness check and the loop in renderTemplate work on
   * the same sequence instead of querying separately.
   */
  protected void onEnter() {
    userTags = getOwnTags();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The whole section, the separator header included, is skipped when there are no tags, so a
    // user without tags sees no empty "My Tags" heading.
    if ((!(QueryOperations.isEmpty(((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTags)))) {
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTags.My_Tags", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      for (Entity tag : ((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTags) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        // The title attribute holds the full HTML-escaped name, falling back to IssueFolderImpl's
        // null name, while the visible text further down is the shortened form from getTagName.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(tag, null)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tag-container ");
        // Adds the tag's own CSS class, looked up through its persistent IssueTag class instance.
        builderContext.append((((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag)));
        builderContext.append(" ");
        // Star icon classes are added only for the tag the star service marks as the star; for
        // other tags the empty string leaves just a trailing space in the class attribute.
        builderContext.append((((StarService) ServiceLocator.getBean("starService")).isStar(tag) ? "star font-icon icon-star-2" : ""));
        builderContext.append("\">&nbsp;</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(tag)));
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

  /**
   * Names longer than 23 characters are cut to their first 23 characters plus "...": a
   * 30-character name becomes 26 characters, and a name of exactly 23 characters is returned
   * unchanged.
   */
  public String getTagName(Entity tag) {
    int maxLenght = 23;
    String name = (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
    return name.length() > maxLenght ? (StringUtils.substring(name, 0, maxLenght) + "...") : name;
  }

  /**
   * Starts from the current user's "tags" association filtered by IssueTagImpl.whereExplicit, then
   * prepends the star entity when findStar returns one. The star therefore always comes first, and
   * a user with no star gets only the explicit tags.
   */
  public Iterable<Entity> getOwnTags() {
    Entity watch = ((StarService) ServiceLocator.getBean("starService")).findStar(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    Iterable<Entity> res = IssueTagImpl.whereExplicit(AssociationSemantics.getToMany(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "tags"));
    if (!(EntityOperations.equals(watch, null))) {
      res = QueryOperations.concat(QueryOperations.<Entity>singleton(watch), res);
    }
    return res;
  }
}
