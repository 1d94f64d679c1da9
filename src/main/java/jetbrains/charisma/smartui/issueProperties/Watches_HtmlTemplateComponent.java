/*
 * Renders an issue's star toggle and handles clicks on it. onEnter runs first: it defaults
 * 'listView' to false and fills the starred field. That value comes from 'initiallyHasStar' when
 * the caller gave it, and otherwise from asking the issue. renderTemplate draws a span holding a
 * link whose title, class and glyph all follow starred. A click on the 'star' widget calls
 * toggleStar, which changes the current user's star tag in the store and flushes the session.
 * toggleStar then writes the new state back into 'initiallyHasStar' and queues a refresh of this
 * component.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The star of an issue: whether the current user watches it (the issue is in his star tag); a click puts the issue
 * in the star tag or takes it out. Parameters: issue, listView, initiallyHasStar (known by the caller already).
 */
public class Watches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached star state used by renderTemplate. Only onEnter and toggleStar set it; rendering never
   * reads the store.
   */
  private boolean starred;

  public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Watches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watches", templateParameters);
  }

  public Watches_HtmlTemplateComponent() {
    super(null, null, "Watches");
  }

  protected void initEventHandlers() {
    // Binds the click event of the 'star' widget to toggleStar. The rendered link's cn attribute
    // carries that same widget's ref path.
    addEventHandler(new TemplateEventHandler(getWidget("star").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Watches_HtmlTemplateComponent.this.toggleStar();
      }
    }));
  }

  protected void onEnter() {
    if (getTemplateParameters().get("listView") == null) {
      // Defaulted here so renderTemplate can unbox 'listView' as a Boolean without finding null.
      getTemplateParameters().put("listView", false);
    }
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // A caller that already knows the state passes 'initiallyHasStar', and the isStarred lookup is
    // then skipped.
    starred = getTemplateParameters().get("initiallyHasStar") != null ? (Boolean) getTemplateParameters().get("initiallyHasStar") : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watches"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"watches ");
    // The modifier class 'watches_list' is appended inside the class attribute only in list view.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) {
      builderContext.append("watches_list");
    }
    builderContext.append("\">");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("star"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("star"))));
    builderContext.append("\" title=\"");
    // The title and the 'disabled' class both follow starred. A starred issue gets the remove-star
    // message; an unstarred one gets the add-star message plus 'disabled'.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(starred ? "Watches.Remove_star" : "Watches.Add_star", builderContext)));
    builderContext.append("\" class=\"star font-icon icon-star-2 ");
    if (!(starred)) {
      builderContext.append("disabled");
    }
    builderContext.append("\" href=\"javascript:void(0)\">");
    // HTML entities for a filled star when starred and for an outline star otherwise.
    builderContext.append(starred ? "&#9733;" : "&#9734;");
    builderContext.append("</a>");
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  public void toggleStar() {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // The star tag is found or created for the current user, so a user who has no star tag yet
    // gets one on the first click.
    Entity star = ((StarService) ServiceLocator.getBean("starService")).findOrCreateStar(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // The decision rests on the stored state, not on the cached starred field, so a page showing
    // an old state still toggles against what is stored.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue)) {
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(star, "IssueTag")).untag(issue, star);
      starred = false;
    } else {
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(star, "IssueTag")).tag(issue, star);
      starred = true;
    }
    // Flushes the tag change in the current transient session before the refresh response is
    // queued.
    DnqUtils.getCurrentTransientSession().flush();
    // Storing the new state lets the next onEnter take it from this parameter instead of calling
    // isStarred again.
    getTemplateParameters().put("initiallyHasStar", starred);
    // Queues a refresh of this component, so the next render shows the toggled glyph and title.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
