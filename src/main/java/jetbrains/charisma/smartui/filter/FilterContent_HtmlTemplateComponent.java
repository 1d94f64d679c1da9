/*
 * Renders the sidebar's list of values for one filter field as an unordered list. Each found value
 * becomes an item that links to the issue list narrowed to that value, followed by a count taken
 * from the enclosing sidebar. While the params object is missing or not yet calculated, no items
 * are written, but the list element with its id and attributes still is. That id is also
 * registered as the refresh element id, so a later refresh can replace the list.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.parser.search.LiteralUtils;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FilterContent_HtmlTemplateComponent extends TemplateComponent {

  public FilterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FilterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FilterContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FilterContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FilterContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FilterContent", templateParameters);
  }

  public FilterContent_HtmlTemplateComponent() {
    super(null, null, "FilterContent");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // render element start tags
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterContent"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterContent"))));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    FilterParams params = (FilterParams) getTemplateParameters().get("params");
    // A null or not yet calculated params leaves the list with no items.
    if (params != null && params.isCalculated()) {
      for (FilterParam param : params.getFoundParams()) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"vert-list-item");
        // A value that the current query already uses gets the active class.
        if (param.isQueried()) {
          builderContext.append(" active");
        }
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(param.getTooltip()));
        builderContext.append("\">");
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(getUrl(param)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(param.getDisplayName()));
        builderContext.append("</a>");
        builderContext.append("<span class=\"vert-list-item-counter\">");
        builderContext.append(HtmlStringUtil.html(getCount(param)));
        builderContext.append("</span>");
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * The issue list of the query narrowed to the value.
   */
  private String getUrl(FilterParam param) {
    FilterData filterData = (FilterData) getTemplateParameters().get("filterData");
    // Adds the clause "group: value" to the filter's input query through andQuery; the value is
    // the field name quoted by LiteralUtils. For a group State and a value Open, the clause is
    // "State: " followed by the quoted Open.
    String query = SpecialFolders.andQuery(filterData.getFilter().getInputQuery(), param.getGroupName() + ": " + LiteralUtils.quote(param.getFilterField().getName()));
    // The link pairs the filter data's folder with the narrowed query.
    return SpecialFolders.getUrl(filterData.getFolder(), query);
  }

  /**
   * The count of the sidebar (Filter's parent) for the value; blank until the sidebar counts.
   */
  private String getCount(FilterParam param) {
    // Climbs two levels: from the parent (the Filter component) to that parent's parent, which is
    // expected to be the sidebar. A missing level gives null.
    TemplateComponent sideBar = getParentTemplateComponent() == null ? null : getParentTemplateComponent().getParentTemplateComponent();
    FilterCounts counts = sideBar instanceof FiltersSideBar_HtmlTemplateComponent ? FiltersSideBar_HtmlTemplateComponent.get$FilterCounts((FiltersSideBar_HtmlTemplateComponent) sideBar) : null;
    // A single space is written when there are no counts, for example under another kind of parent
    // or before the sidebar has counts. Otherwise the count is written as decimal text.
    return counts == null ? " " : Integer.toString(counts.getCount(param));
  }
}
