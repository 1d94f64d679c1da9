/*
 * Renders one issue link as an HTML list item that shows the target issue's id, with an optional
 * delete control and a popup panel holding a preview child. onEnter fills in default flags and
 * computes whether the current user can access the target issue. It keeps that answer in a field
 * that renderTemplate and doBuildComponentTree both read, so they depend on onEnter having run
 * first. Both of those methods create or reuse a LinkPreview child named "p" with the same
 * parameters. The delete click unlinks and refreshes the parent, and showPreview loads the "p"
 * child and opens the "pu" popup. The light version writes only a span with the id.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Link_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Result of the security check on the link's target from onEnter. It decides the "resolved"
   * class on the li, whether the anchor gets a real URL or a void href, and the child's
   * "hasAccess" parameter.
   */
  private boolean hasAccessToTargetIssue;

  public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Link_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Link_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "Link" and no parent or action controller.
   */
  public Link_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Link", templateParameters);
  }

  /**
   * No-argument form with template name "Link"; Link_HtmlTemplateFactory.create() calls this one.
   */
  public Link_HtmlTemplateComponent() {
    super(null, null, "Link");
  }

  protected void initEventHandlers() {
    // The click action on the "delete" widget is paired with a Boolean closure that returns
    // canDelete. This means permission is evaluated again when the event is handled, not only when
    // the anchor was rendered.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("delete").getEventName("click"),new _FunctionTypes._void_P0_E0 () {

      public void invoke() {((Link) getTemplateParameters().get("link")).unlink();
        // The parent is refreshed rather than this item because the link no longer exists, so the
        // enclosing list has to re-render without it.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));}
      }, new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {return canDelete();}
      }));
    // Routes the "methodCall_showPreview" event path to showPreview.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPreview")) {
      public void handle() {showPreview();}
    });
  }

  /**
   * Defaults are needed because lightVersion is unboxed with "!" during rendering and tree
   * building. For example, a missing "lightVersion" would otherwise throw a NullPointerException
   * at that cast. isIe7 is forwarded unchanged to the preview child.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("expanded") == null) {
      getTemplateParameters().put("expanded", false);
    }
    if (getTemplateParameters().get("lightVersion") == null) {
      getTemplateParameters().put("lightVersion", false);
    }
    if (getTemplateParameters().get("isIe7") == null) {
      getTemplateParameters().put("isIe7", false);
    }
    // Unlike canDelete, this line needs a non-null "link" parameter, because getTo() is called on
    // it directly.
    hasAccessToTargetIssue = ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Link) getTemplateParameters().get("link")).getTo());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the "link" name and the "linkKey" parameter. It is also
    // registered as the refresh element id, so a refresh of this component targets this li.
    String id = ParameterUtil.getParameterString("link", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled output, nothing else is written for this item.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("link", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The "resolved" class is added only when the user can access the target and that issue is
    // resolved. An inaccessible target never shows its state in the li class.
    if ( hasAccessToTargetIssue && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).isResolved(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo()) ) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The full version writes the delete control, the issue anchor and the popup with the preview
    // child. The light version is the else branch.
    if ( !((Boolean) ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")) ) {
      // The delete anchor appears only when canDelete holds; the click handler checks it again.
      if ( ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canDelete() ) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Link.Remove_link", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"delete\"");
        // The void href keeps the browser from navigating, so the click reaches the event wired
        // through the "cn" reference path.
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
        
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"link\"");
      builderContext.append(" href=\"");
      // An accessible target gets its issue URL, escaped for HTML. Otherwise the anchor keeps a
      // void href and goes nowhere.
      builderContext.append(HtmlStringUtil.html(hasAccessToTargetIssue ? ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).getUrl(true, ((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo()) : "javascript:void(0)"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The anchor text is the target issue's id, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).getId(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo())));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Popup container "pu"; showPreview looks this widget up by name to show it.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pu"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("jt-panel");
      builderContext.append(" ");
      builderContext.append("popupComponent");
      builderContext.append(" ");
      builderContext.append("issueContainer");
      builderContext.append(" ");
      // Here the "resolved" class depends only on the target's resolution and not on
      // hasAccessToTargetIssue.
      if ( ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).isResolved(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo()) ) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      // Parameters for the preview child: the target issue, the link key, the access flag and the
      // isIe7 flag.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo());
      childTemplateParameters.put("key", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")));
      childTemplateParameters.put("hasAccess", hasAccessToTargetIssue);
      childTemplateParameters.put("isIe7", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if ( currentTemplateComponent != null ) {
        String childTemplateName = "p";
        // The child from the previous render, if any, is reused with fresh parameters, so the same
        // component object keeps serving "p" across renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if ( childTemplateComponent == null ) {
          childTemplateComponent = new LinkPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created detached, with no controller, parent or
        // name.
        childTemplateComponent = new LinkPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("p");
      TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
      if ( ownerTemplateComponent != null ) {
        // Registering the child under its template name lets showPreview find it with
        // getChildrenTemplateComponents(this).get("p").
        ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The child writes its own HTML here, inline inside the jt-panel-content div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      
    } else {
      // The light version writes just the issue id in a span. It has no anchor, delete control,
      // popup or preview child.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"link\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).getId(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    
  }

  /**
   * Builds the same "p" child as renderTemplate but writes no output. In the light version no
   * child is built, matching the render path.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ( !((Boolean) ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")) ) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo());
      childTemplateParameters.put("key", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")));
      childTemplateParameters.put("hasAccess", hasAccessToTargetIssue);
      childTemplateParameters.put("isIe7", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if ( currentTemplateComponent != null ) {
        String childTemplateName = "p";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if ( childTemplateComponent != null ) {
          // This branch reuses the existing child and only replaces its parameters.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LinkPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is registered on the parent whether it was reused or newly created.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached case uses the map-only constructor, which gives the template name
        // "LinkPreview".
        childTemplateComponent = new LinkPreview_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child's own subtree is built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns false for a null link. Otherwise it requires the LINK operation on both the source and
   * the target issue, so access to just one side is not enough.
   */
  public boolean canDelete() {
    return ((Link) getTemplateParameters().get("link")) != null && ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Link) getTemplateParameters().get("link")).getFrom(), Operation.LINK) && ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(((Link) getTemplateParameters().get("link")).getTo(), Operation.LINK);
  }

  public void showPreview() {
    // The first response loads the preview child's content into the page.
    Widget.addCommandResponseSafe((LinkPreview_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("p"), HtmlTemplate.load((LinkPreview_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("p")));
    // The second response shows the popup, identified by the widget id of "pu".
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("pu")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("pu")).getWidgetId()));
  }


}
