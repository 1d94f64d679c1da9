/*
 * Renders a span for the user parameter whose text is the user's visible name and whose title is
 * the login, both HTML-escaped. A null user renders nothing. The constructors only hand the action
 * controller, parent, template name and parameters to TemplateComponent, and those without a name
 * use "UserInfo".
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The name of a user (the author of a comment, the reporter or updater of an issue), with the login as its title.
 * Parameters: user, issue, hideOnlineStatus (online status is not kept, so nothing is shown for it).
 */
public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserInfo", templateParameters);
  }

  public UserInfo_HtmlTemplateComponent() {
    super(null, null, "UserInfo");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity user = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user");
    // Without a user nothing is appended.
    if (user == null) {
      return;
    }
    builderContext.append("<span class=\"user-info\" title=\"");
    // The login goes into a title attribute and is escaped like the name; null is the default
    // passed for a login that is not set.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(user, "login", String.class, null)));
    builderContext.append("\">");
    // The visible name comes from the User persistent class, so its rules for which name to show
    // apply here.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
    builderContext.append("</span>");
  }
}
