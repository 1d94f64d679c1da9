/*
 * Renders a div holding a localized result message. When count is zero or more, the message embeds
 * a link to the Issues template that carries projectKey as folderId and query as q. A negative
 * count shows a "no filter selected" message instead. The three fields are set either through the
 * chained append$ methods or through the static get$ and set$ accessors, which tolerate a null
 * instance. A fresh instance has count 0, so the link branch is taken unless a negative count is
 * set.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every constructor only forwards to TemplateComponent; the forms without a name use
 * "FilterResults".
 */
public class FilterResults_HtmlTemplateComponent extends TemplateComponent{
  private String projectKey;
  /**
   * Selects the render branch: a negative value means no filter is selected, while zero or more
   * shows the link message.
   */
  private int count;
  private String query;
  
  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public FilterResults_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FilterResults", templateParameters);
  }
  
  public FilterResults_HtmlTemplateComponent() {
    super(null, null, "FilterResults");
  }
  
  /**
   * Each append$ method stores one field and returns this, so calls chain, e.g. new
   * FilterResults_HtmlTemplateComponent().append$ProjectKey(key).append$Count(3).append$Query(q).
   */
  public FilterResults_HtmlTemplateComponent append$ProjectKey(String projectKey) {
    this.projectKey = projectKey;
    return this;
  }
  
  public FilterResults_HtmlTemplateComponent append$Count(int count) {
    this.count = count;
    return this;
  }
  
  public FilterResults_HtmlTemplateComponent append$Query(String query) {
    this.query = query;
    return this;
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // render element start tags 
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("result"));
    // The id is recorded before the hidden check, so it is set even when rendering stops there.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("result"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("result"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Zero or more takes the link message. The localizer gets the message key, a closure that
    // writes the anchor into whatever builder context it receives, and this.count as a further
    // argument.
    if (this.count >= 0) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FilterResults.{Show}_{count}_matching_issues", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" yt-analytics=\"sideBar:showFilteredIssues\"");
          builderContext.append(" href=\"");
          // The href is built for the "Issues" template with folderId set to projectKey and q set
          // to query, each value converted through the typeConvertManager bean, then HTML-escaped.
          // FilterResults_HtmlTemplateComponent.this reads the outer fields from inside the
          // closure.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", FilterResults_HtmlTemplateComponent.this.projectKey, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", FilterResults_HtmlTemplateComponent.this.query, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FilterResults.Show", builderContext);
          // The link text itself is a second localized message, "FilterResults.Show", written just
          // before this closing tag.
          builderContext.append("</a>");
        }
      }, this.count);
    } else {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FilterResults.No_filter_selected", builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * The static accessors work on a possibly null instance: getters return null or 0 for it, and
   * setters store and return the value, or store nothing and return null or 0.
   */
  public static String get$ProjectKey(FilterResults_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.projectKey;
    }
    return null;
  }
  
  public static String set$ProjectKey(FilterResults_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.projectKey = value;
      return value;
    }
    return null;
  }
  
  public static int get$Count(FilterResults_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.count;
    }
    return 0;
  }
  
  /**
   * Returns 0 for a null instance, the same as a stored 0, so the result alone cannot tell whether
   * anything was stored.
   */
  public static int set$Count(FilterResults_HtmlTemplateComponent instance, int value) {
    if (instance != null) {
      instance.count = value;
      return value;
    }
    return 0;
  }
  
  public static String get$Query(FilterResults_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.query;
    }
    return null;
  }
  
  public static String set$Query(FilterResults_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.query = value;
      return value;
    }
    return null;
  }
}
