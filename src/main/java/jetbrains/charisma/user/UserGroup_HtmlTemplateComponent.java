/*
 * Renders an HTML span for each group of the user parameter that has an icon: a 16-pixel icon
 * image and, unless hideName is true, the group's escaped name. onEnter fills absent hideName and
 * doNotGaryscale flags with false, and renderTemplate reads both flags again for each group. A
 * null user renders nothing.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The groups of a user that have an icon (e.g. the team of the author of a comment): the icon, grey unless
 * doNotGaryscale, with the group's name unless hideName. Parameters: user, issue, hideName, doNotGaryscale.
 */
public class UserGroup_HtmlTemplateComponent extends TemplateComponent {
  public UserGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the template name "UserGroup"; the other constructors take the name from the caller or
   * leave it to TemplateComponent.
   */
  public UserGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserGroup", templateParameters);
  }

  public UserGroup_HtmlTemplateComponent() {
    super(null, null, "UserGroup");
  }

  protected void onEnter() {
    // Absent flags become false here because renderTemplate casts them to Boolean and negates
    // them, which would fail on null.
    if (getTemplateParameters().get("hideName") == null) {
      getTemplateParameters().put("hideName", false);
    }
    if (getTemplateParameters().get("doNotGaryscale") == null) {
      getTemplateParameters().put("doNotGaryscale", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity user = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user");
    // Without a user nothing is appended, not even an empty span.
    if (user == null) {
      return;
    }
    // The groups come from getUserGroupsExcludingAllUsersGroup of the User persistent class, in
    // the order it gives them.
    for (Entity group : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroupsExcludingAllUsersGroup(user)) {
      Entity icon = AssociationSemantics.getToOne(group, "icon");
      // A group without an icon is left out entirely, name included.
      if (EntityOperations.equals(icon, null)) {
        continue;
      }
      String name = (String) PrimitiveAssociationSemantics.get(group, "name", String.class, null);
      builderContext.append("<span class=\"user-group\">");
      builderContext.append("<img src=\"");
      // The icon URL and the name are HTML-escaped because they go into attribute values; the same
      // name serves as both title and alt text.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(icon, null, null, true)));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(name));
      builderContext.append("\" alt=\"");
      builderContext.append(HtmlStringUtil.html(name));
      // The class attribute is left open so the grayscale modifier can be added, e.g. with
      // doNotGaryscale false it reads "user-group__icon user-group__icon_grayscale".
      builderContext.append("\" width=\"16\" height=\"16\" class=\"user-group__icon ");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("doNotGaryscale"))) {
        builderContext.append("user-group__icon_grayscale");
      }
      builderContext.append("\"/>");
      // With hideName true only the icon shows, but the name still stays in its title and alt.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideName"))) {
        builderContext.append(HtmlStringUtil.html(name));
      }
      builderContext.append("</span>");
    }
  }
}
