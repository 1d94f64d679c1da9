/*
 * Renders one sidebar list item for the issue folder given in the "issueFolder" template
 * parameter: an issue counter, a nested WatchFolderMenu child, a sharing icon, a colour or star
 * box, a link to the folder's issues, and a script that registers the item with a client-side
 * highlighter. A before-render handler computes isOwner, isStar and css into fields, and
 * renderTemplate reads them. The child menu gets the same user, issueFolder, folderAction and
 * readOnlyView parameters in both renderTemplate and doBuildComponentTree. A previous child with
 * the same ref name is reused if there is one.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._Adapters;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchFolder_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by the before-render handler. It is true only when the folder narrows to a WatchFolder
   * and WatchFolderImpl.isOwner returns true, and false when the narrowed entity is null.
   */
  private boolean isOwner;
  /**
   * True when the folder name equals the star service's star name. The null-safe comparison makes
   * a null name and a null star name count as equal.
   */
  private boolean isStar;
  /**
   * CSS class from IssueFolderImpl.getCssClass. A null or empty value adds
   * vert-list_share-ico_nocolor to the share icon.
   */
  private String css;

  public WatchFolder_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, refName, parameters);
  }
  public WatchFolder_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  public WatchFolder_HtmlTemplateComponent(TemplateActionController contextComponent, String refName, Map<String, Object> parameters) {
    super(contextComponent, null, refName, parameters);
  }
  public WatchFolder_HtmlTemplateComponent(TemplateActionController contextComponent, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(contextComponent, parentTemplateComponent, refName, parameters);
  }
  /**
   * The map-only and no-argument constructors have no action controller and no parent, and they
   * use the fixed template name "WatchFolder".
   */
  public WatchFolder_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "WatchFolder", parameters);
  }
  public WatchFolder_HtmlTemplateComponent() {
    super(null, null, "WatchFolder");
  }

  protected void initEventHandlers() {
    // The handler returns the css string, but the adapter turns it into a void before-render
    // handler. All three fields are set as side effects.
    beforeRenderHandler = new _Adapters._return_P1_E0_to__void_P1_E0_adapter(new _FunctionTypes._return_P1_E0<String, TBuilderContext>() {
      public String invoke(TBuilderContext builderContext) {
        // DnqUtils.as narrows the folder to WatchFolder. If it yields null, isWatchFolderOwner
        // returns false.
        WatchFolder_HtmlTemplateComponent.this.isOwner = isWatchFolderOwner(DnqUtils.as(((Entity)getTemplateParameters().get("issueFolder")), "WatchFolder"));
        // IssueFolderImpl.getNullName() is the default when the folder has no name.
        WatchFolder_HtmlTemplateComponent.this.isStar = equalsNullSafe(PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateParameters().get("issueFolder")), "name", String.class, IssueFolderImpl.getNullName()), ((StarService)ServiceLocator.getBean("starService")).getStarName());
        return WatchFolder_HtmlTemplateComponent.this.css = ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issueFolder")), "IssueFolder")).getCssClass(((Entity)getTemplateParameters().get("issueFolder")));
      }
    });
  }

  protected void onEnter() {
    // Supplies false when readOnlyView is absent. renderTemplate unboxes this parameter through
    // Boolean casts, and a null value would throw a NullPointerException.
    if (getTemplateParameters().get("readOnlyView") == null) {
      getTemplateParameters().put("readOnlyView", false);
    }
  }

  protected void renderTemplate(Map<String, Object> outerDataContext, TBuilderContext builderContext) {
    // The element id is derived from the labeled input name of "watchFolderSettings" together with
    // the folder entity, so each folder's item gets its own id. The same id is registered as the
    // refresh element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is written for this item.
    if (tryRenderHidden(outerDataContext, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" cn=\""); //NON NLS
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderSettings")); //NON NLS
    builderContext.append("\""); //NON NLS
    // p0 carries the folder converted to a string by typeConvertManager and HTML-escaped. The same
    // string identifies the folder in the script block further down.
    builderContext.append(" p0=\""); //NON NLS
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))); //NON NLS
    builderContext.append("\""); //NON NLS
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\""); //NON NLS
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))}))); //NON NLS
    builderContext.append("\""); //NON NLS
    builderContext.append(" class=\"vert-list-item "); //NON NLS
    // When readOnlyView is true, the read-counter modifier is added after vert-list-item.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView")) {
      builderContext.append("vert-list-item_read-counter"); //NON NLS
    }
    builderContext.append("\""); //NON NLS
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\""); //NON NLS
    // The counter div's id comes from "ic" plus the folder. The "count" parameter must be a
    // String, and it is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("ic", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))}))); //NON NLS
    builderContext.append("\" title=\""); //NON NLS
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatchFolder.Number_of_issues", builderContext, new Object[0]);
    builderContext.append("\" class=\"vert-list-item-counter\">"); //NON NLS
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("count"))); //NON NLS
    builderContext.append("</div>");
    builderContext.appendNewLine();

    TemplateComponent childComponent;
    {
      // A fresh parameter map holds copies of four parameters of this component, so the child gets
      // its own map.
      Map<String, Object> additionalTemplateParameters = TemplateComponent.newParamsMap();
      additionalTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      additionalTemplateParameters.put("issueFolder", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"));
      additionalTemplateParameters.put("folderAction", (_FunctionTypes._void_P2_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderAction"));
      additionalTemplateParameters.put("readOnlyView", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView"));
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "WatchFolderMenu";
        // Reuses the child left from the previous render under this ref name, replacing its
        // parameters, and creates a new WatchFolderMenu only when none exists.
        childComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childComponent == null) {
          childComponent = new WatchFolderMenu_HtmlTemplateComponent(parentTemplateComponent, refName, additionalTemplateParameters);
        } else {
          childComponent.setTemplateParameters(additionalTemplateParameters);
        }
      } else {
        // With no current component, the child is built standalone with no controller, parent or
        // ref name.
        childComponent = new WatchFolderMenu_HtmlTemplateComponent(null, null, null, additionalTemplateParameters);
      }
    }
    // Sets the ref name in every case, including the standalone child created without one.
    childComponent.setRefName("WatchFolderMenu");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      // Registers the child under its template name so that a later render can find it again.
      currentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
    }
    // Renders the child menu inline between the counter and the icons.
    TemplateComponent.buildTemplateComponent(childComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Example: a folder the user does not own gets "shared-for-me" twice plus "icon-shared". An
    // owned folder with a share group gets "shared-by-me icon-user". An owned folder without one
    // gets no sharing classes.
    builderContext.append("<div class=\"share-ico vert-list-ico_share "); //NON NLS
    // Reads css from the current component cast to this class.
    if (isEmptyString(((WatchFolder_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).css)) {
      builderContext.append("vert-list_share-ico_nocolor"); //NON NLS
    }
    builderContext.append(" font-icon "); //NON NLS
    if (!(isOwner)) {
      builderContext.append("shared-for-me"); //NON NLS
    }
    builderContext.append(" "); //NON NLS
    builderContext.append((!(isOwner) ? "shared-for-me icon-shared" : "")); //NON NLS
    builderContext.append(" "); //NON NLS
    // getShareGroupOf returns null when the narrowed folder is null, so non-WatchFolder folders
    // never get the shared-by-me classes.
    builderContext.append((isOwner && !(EntityOperations.equals(getShareGroupOf(DnqUtils.as(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "WatchFolder")), null)) ? "shared-by-me icon-user" : "")); //NON NLS
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"vert-list-colorbox "); //NON NLS
    // The css value is appended without HTML escaping.
    builderContext.append(((WatchFolder_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).css); //NON NLS
    builderContext.append(" "); //NON NLS
    // A starred folder gets star-ico_inline, vert-list-star and icon-star-2. Any other folder
    // keeps only the colour class and font-icon.
    if (isStar) {
      builderContext.append("star-ico_inline"); //NON NLS
    }
    builderContext.append(" "); //NON NLS
    if (isStar) {
      builderContext.append("vert-list-star"); //NON NLS
    }
    builderContext.append(" font-icon "); //NON NLS
    builderContext.append((isStar ? "icon-star-2" : "")); //NON NLS
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\""); //NON NLS
    // The vert-list-wrp wrapper class is added only in the editable view.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView"))) {
      builderContext.append("vert-list-wrp"); //NON NLS
    }
    builderContext.append("\">"); //NON NLS
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"vert-list-value\" yt-analytics=\""); //NON NLS
    // The analytics tag follows the folder kind. For example, an IssueTag gives
    // "sideBar:tagClick".
    builderContext.append("sideBar:" + ((WatchFolder_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getClickType()); //NON NLS
    builderContext.append("\" title=\""); //NON NLS
    // The tooltip is the folder name, a newline, then the title from IssueFolderImpl.getTitle, all
    // HTML-escaped together.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "name", String.class, IssueFolderImpl.getNullName()) + "\n" + ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "IssueFolder")).getTitle(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))); //NON NLS
    builderContext.append("\" href=\""); //NON NLS
    // The link URL comes from SpecialFolders.getUrl. It receives the current user's profile
    // filterFolder and the query of this folder's ordered issues provider.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(AssociationSemantics.getToOne(AssociationSemantics.getToOne(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder"), IssueFolderUtil.getOrderedIssuesProvider(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))).getQuery()))); //NON NLS
    builderContext.append("\">"); //NON NLS
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "name", String.class, IssueFolderImpl.getNullName()))); //NON NLS
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The registration script goes into the __JAVASCRIPT_CONTENT__ block rather than the HTML
    // flow. It passes the folder string and the global widget of watchFolderSettings to the
    // highlighter, and each value is escaped with JsStringUtil.stringLiteral inside its quotes.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__"); //NON NLS
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.WatchFolderHighlighter.register(\""); //NON NLS
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))); //NON NLS
    builderContext.append("\", cr.findGlobal(\""); //NON NLS
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderSettings")))); //NON NLS
    builderContext.append("\", [\""); //NON NLS
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))); //NON NLS
    builderContext.append("\"]));"); //NON NLS
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing output, preparing the same WatchFolderMenu child
   * with the same four parameters as renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> outerDataContext, TBuilderContext builderContext) {
    Map<String, Object> additionalTemplateParameters = TemplateComponent.newParamsMap();
    additionalTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    additionalTemplateParameters.put("issueFolder", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"));
    additionalTemplateParameters.put("folderAction", (_FunctionTypes._void_P2_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderAction"));
    additionalTemplateParameters.put("readOnlyView", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView"));
    TemplateComponent childComponent;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      String refName = "WatchFolderMenu";
      childComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childComponent != null) {
        childComponent.setTemplateParameters(additionalTemplateParameters);
      } else {
        childComponent = new WatchFolderMenu_HtmlTemplateComponent(parentTemplateComponent, refName, additionalTemplateParameters);
      }
      // Registration happens only when a parent exists. The standalone child is not attached
      // anywhere.
      parentTemplateComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
    } else {
      childComponent = new WatchFolderMenu_HtmlTemplateComponent(additionalTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childComponent, builderContext);
  }


  /**
   * Checks are made in order: Project, then IssueTag. Any other folder type falls through to
   * "savedSearchClick".
   */
  public String getClickType() {
    if (DnqUtils._instanceOf(((Entity)getTemplateParameters().get("issueFolder")), "Project")) {
      return "projectClick";
    }
    if (DnqUtils._instanceOf(((Entity)getTemplateParameters().get("issueFolder")), "IssueTag")) {
      return "tagClick";
    }
    return "savedSearchClick";
  }
  /**
   * Returns false for a null folder. Otherwise it asks the WatchFolder persistent class whether
   * the entity's owner check passes.
   */
  private static boolean isWatchFolderOwner(Entity watchFolder) {
    if (!(EntityOperations.equals(null, watchFolder))) {
      return ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder);
    }
    return false;
  }
  /**
   * Returns null for a null folder. Otherwise it returns the share group reported by the
   * WatchFolder persistent class.
   */
  private static Entity getShareGroupOf(Entity watchFolder) {
    if (!(EntityOperations.equals(null, watchFolder))) {
      return ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getShareGroup(watchFolder);
    }
    return null;
  }
  /**
   * Two nulls are equal. A null left side with a non-null right side is not equal. Otherwise
   * lhs.equals decides.
   */
  private static boolean equalsNullSafe(Object lhs, Object rhs) {
    return lhs != null ? lhs.equals(rhs) : lhs == rhs;
  }

  /**
   * True for null or for a zero-length string.
   */
  public static boolean isEmptyString(String s) {
    return s == null || s.length() == 0;
  }
}
