/*
 * Renders one tag attached to an issue as an HTML span and handles clicks on the span's remove
 * link. The template parameters "tag", "issue", "folder", "plain" and the optional "tagRemoved"
 * callback drive everything. onEnter sets a default for "plain" before renderTemplate reads it. In
 * non-plain mode renderTemplate writes an optional remove anchor and a link to a folder URL built
 * from the tag's query. In plain mode it writes only the shortened name. The click handler
 * registered for the "untag" widget removes the tag from the issue, refreshes the parent component
 * and then calls the callback.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTag_HtmlTemplateComponent extends TemplateComponent {
  public IssueTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTag_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTag_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors create a component with no controller or parent, under the fixed
   * template name "IssueTag".
   */
  public IssueTag_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTag", templateParameters);
  }

  public IssueTag_HtmlTemplateComponent() {
    super(null, null, "IssueTag");
  }

  protected void initEventHandlers() {
    // The handler is keyed by the click event name of the "untag" widget. This matches the cn ref
    // path that renderTemplate writes on the remove anchor, so a click on that anchor lands here.
    addEventHandler(new TemplateEventHandler(getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueTagImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("tag")), "IssueTag")).untag(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("tag")));
        // The refresh goes to the parent component, not to this one, so the surrounding markup is
        // redrawn from current data after the tag is removed.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
        // "tagRemoved" is optional; when it is absent the handler ends after the refresh.
        if (getTemplateParameters().get("tagRemoved") != null) {
          ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("tagRemoved")).invoke();
        }
      }
    }));
  }

  protected void onEnter() {
    // renderTemplate casts "plain" to Boolean and unboxes it in an if, so a missing value would
    // throw a NullPointerException there; false selects the full interactive rendering.
    if (getTemplateParameters().get("plain") == null) {
      getTemplateParameters().put("plain", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The class attribute is left open so the tag's own CSS class from getCssClass lands inside
    // the same quoted value after "yt-tag".
    builderContext.append("<span yt-analytics=\"tag_widget:mouseover_fsi\" yt-analytics-on=\"mouseover\" class=\"yt-tag ");
    builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")), "IssueTag")).getCssClass(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag"))));
    builderContext.append("\"");
    // Only plain mode puts the full name on the span's title. In non-plain mode the title goes on
    // the link anchor instead. In both cases the visible text is the shortened name.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain"))) {
      builderContext.append(" title=\"");
      // If the tag has no name, the value falls back to IssueFolderImpl.getNullName(). The result
      // is HTML-escaped because it sits inside an attribute.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")), "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain")))) {
      // The remove control appears only when a tag is present and the tag's canTagUntagIssue
      // allows the user from the "currentUser" bean to change tags on this issue. Otherwise only
      // the link is shown.
      if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")), null)) && ((IssueTagImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")), "IssueTag")).canTagUntagIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn value ties this anchor to the "untag" event handler set up in initEventHandlers.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("untag"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag")})));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Remove tag"));
        builderContext.append("\"");
        builderContext.append(" class=\"yt-tag__delete\"");
        builderContext.append(" yt-analytics=\"tag_widget:delete_fsi\"");
        // A javascript:void(0) href keeps the browser from navigating, so the click is handled
        // only through the component event.
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the tag entity as a string produced by the "typeConvertManager" bean.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Unlike the remove anchor's id, this one also includes the tag entity, so links for
      // different tags get different ids.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag"))})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")), "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("\"");
      builderContext.append(" class=\"yt-tag__link\"");
      builderContext.append(" yt-analytics=\"tag_widget:click_fsi\"");
      builderContext.append(" href=\"");
      // The target is the URL of the "folder" parameter, combined with the query of the
      // ordered-issues provider for this tag.
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder")), IssueFolderUtil.getOrderedIssuesProvider(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag"))).getQuery())));
      builderContext.append("\">");
      // The link text is the shortened name from getTagName; the full name stays in the title
      // written above.
      builderContext.append(HtmlStringUtil.html(((IssueTag_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // In plain mode there are no anchors, only the escaped shortened name inside the span.
      builderContext.append(HtmlStringUtil.html(((IssueTag_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag")))));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the tag name, or the null-name fallback. Names longer than 50 characters are cut to
   * the first 50 and "..." is added. For example, a 60-character name becomes 53 characters, and a
   * name of exactly 50 is returned unchanged.
   */
  public String getTagName(Entity tag) {
    int maxLenght = 50;
    String name = PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, IssueFolderImpl.getNullName());
    return name.length() > maxLenght ? StringUtils.substring(name, 0, maxLenght) + "..." : name;
  }
}
