/*
 * Renders an issue's tags as a div of tag chips. Each chip has a filter link and, where the
 * current user may untag, a remove link whose click untags the issue and refreshes the block. The
 * template parameters drive it: "i" is the issue entity, "issueTags" is a List of NamedEntity
 * tags, "filterData" and "css" are optional, and "showShader" is a Boolean. onEnter supplies a
 * default for showShader, and the before-render handler caches in noTags whether the tag list is
 * empty. renderTemplate reads noTags to choose between a hidden empty div and the chip list.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.plugins.NamedEntity;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTagsInTitle_HtmlTemplateComponent extends TemplateComponent {

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component is named "IssueTagsInTitle", and a missing controller or
   * parent is passed on as null.
   */
  public IssueTagsInTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTagsInTitle", templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTagsInTitle");
  }

  /**
   * True when "issueTags" was empty at the last before-render run. renderTemplate reads it twice:
   * once to add the hidden class and once to skip the chip loop.
   */
  private boolean noTags;
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // "issueTags" must be present and must be a List, since a missing entry throws
        // NullPointerException here.
        IssueTagsInTitle_HtmlTemplateComponent.this.noTags = ((List)IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("issueTags")).isEmpty();
      }
    };
    // Handles a click on any untag link, where parameter 0 is the tag entity taken from that
    // link's p0 attribute. The order matters: first untag issue "i" through IssueTagImpl, then
    // drop the tag from the shared "issueTags" list, and only then queue the refresh, so the
    // re-render already sees the shorter list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((IssueTagImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "IssueTag")).untag((Entity)IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i"), (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        // the refreshed tags are the issue's without this one (the list is the issue view's, made at its render)
        ((List<NamedEntity<Entity>>)(List)IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("issueTags")).removeIf(tag -> tag.entity.equals(HtmlComponentUtil.getParameter(0, Entity.class)));
        // Sends a refresh of this component as the click's command response.
        Widget.addCommandResponseSafe(IssueTagsInTitle_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueTagsInTitle_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // renderTemplate unboxes "showShader" with booleanValue(), so a missing entry would throw
    // there. Defaulting it to false leaves the shader class off, and an explicit true or false
    // from the caller is kept.
    if (this.getTemplateParameters().get("showShader") == null) {
      this.getTemplateParameters().put("showShader", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id combines the full labeled input name of the "tags" widget with the issue "i", and it
    // is registered as the refresh element id before any markup is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tags"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true it has handled this render, and none of the markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn names the "tags" widget by its reference path, and p0 carries the issue as a string from
    // the typeConvertManager bean, HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tags"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Built from the same two values as id above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tags"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i")})));
    builderContext.append("\"");
    builderContext.append(" class=\"tag-list tag-list_issues ");
    // A missing "css" entry adds nothing. For example, css "compact" with showShader true and at
    // least one tag gives the class "tag-list tag-list_issues compact tag-list_issues-shader ".
    builderContext.append((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") : "");
    builderContext.append(" ");
    builderContext.append(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showShader")).booleanValue() ? "tag-list_issues-shader" : "");
    builderContext.append(" ");
    // An empty list still writes the div, marked hidden, so an element with this id exists even
    // with no chips inside.
    if (this.noTags) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(" yt-analytics=\"tag_widget:mouseover_issues\"");
    builderContext.append(" yt-analytics-on=\"mouseover\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!this.noTags) {
      // The raw cast is unchecked, so each element must be a NamedEntity whose entity is an
      // IssueTag entity, or the loop fails.
      for (NamedEntity<Entity> tag : (List<NamedEntity<Entity>>)(List)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueTags")) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"yt-tag ");
        builderContext.append(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag.entity, "IssueTag")).getCssClass(tag.entity));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The remove link is written only when canTagUntagIssue allows the user from the
        // currentUser bean to untag this tag from "i". Otherwise the chip carries only the filter
        // link.
        if (((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag.entity, "IssueTag")).canTagUntagIssue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), tag.entity)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("untag"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 holds this tag, the value the untag handler reads back as parameter 0.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag.entity)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag"), tag.entity})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueTagsInTitle.Remove_tag", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" class=\"yt-tag__delete\"");
          builderContext.append(" yt-analytics=\"tag_widget:delete_issues\"");
          builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag.entity)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), tag.entity})));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueTagsInTitle.Filter_issues_by_tag", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"yt-tag__link\"");
        builderContext.append(" yt-analytics=\"tag_widget:click_issues\"");
        builderContext.append(" href=\"");
        // The folder is taken from "filterData", or is null when no filterData is given.
        // SpecialFolders.getUrl combines it with the query from the tag's ordered issues provider.
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData") == null ? null : ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), IssueFolderUtil.getOrderedIssuesProvider(tag.entity).getQuery())));
        builderContext.append("\">");
        // The name is truncated by getTagName first, and the HTML escaping applies to the
        // shortened text.
        builderContext.append(HtmlStringUtil.html(((IssueTagsInTitle_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTagName(tag)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private boolean tagNameIsTooLong(NamedEntity<Entity> namedTag) {
    // Only names longer than 50 characters count as too long, so a name of exactly 50 fits.
    return namedTag.name.length() > 50;
  }

  private String getTagName(NamedEntity<Entity> namedTag) {
    // For example, a 60-character name shows its first 50 characters plus "…", 51 characters in
    // all. Names of 50 or fewer are returned unchanged.
    return tagNameIsTooLong(namedTag) ? StringUtils.substring(namedTag.name, 0, 50) + "…" : namedTag.name;
  }
}
