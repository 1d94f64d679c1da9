/*
 * Renders an issue's links as an HTML panel, grouped by directed link, with a "show more" anchor
 * for each group that has hidden entries. The before-render handler takes an IssuesView from the
 * "permittedLinkedIssues" parameter, or builds one from "issue" using this panel's show counts. It
 * then loads the view and records whether it holds any links. renderTemplate writes the markup and
 * one child Link component per link, while doBuildComponentTree builds the same children without
 * output. A showMore click raises that group's count, reinitializes the view and refreshes the
 * panel, which runs the before-render handler again.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {
  private IssuesView view;
  /**
   * Maps each directed link to how many of its issues to show. It stays null until the first
   * showMore click and lives on this component across refreshes, so counts persist between
   * renders.
   */
  private Map<DirectedLink, Integer> show;
  private Entity metaIssue;
  /**
   * Set in onEnter and passed to every child Link component as "isIe7".
   */
  private boolean isIE7;
  /**
   * Computed before each render from the view's size. Both renderTemplate and doBuildComponentTree
   * skip all children when it is false, and the panel then gets the "links-panel_empty" class.
   */
  private boolean hasLinks;
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors without a template name use "LinkPanel", which is what the no-argument factory
   * method relies on.
   */
  public LinkPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPanel", templateParameters);
  }
  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // A view supplied by the caller is used with whatever show settings it already has. Only a
        // view built here from the issue receives this panel's show map, and that happens before
        // load() runs.
        IssuesView view = (IssuesView) getTemplateParameters().get("permittedLinkedIssues");
        if (view == null) {
          view = IssuesView.get((Entity) getTemplateParameters().get("issue"));
          view.show = show;
        }
        LinkPanel_HtmlTemplateComponent.this.view = view;
        view.load();
        // Both rendering passes read hasLinks, so it must be set here before either of them.
        LinkPanel_HtmlTemplateComponent.this.hasLinks = view.getSize() > 0;
      }
    };
    this.addEventHandler(new TemplateEventHandler(this.getWidget("showMore").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the link prototype entity and parameter 1 the direction, matching the p0
        // and p1 attributes written on the showMore anchor. Together they identify which group was
        // clicked.
        DirectedLink directedLink = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "IssueLinkPrototype")).getDirectedLink((LinkDirection) HtmlComponentUtil.getParameter(1, LinkDirection.class), (Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        if (show == null) {
          show = MapSequence.fromMap(new HashMap<DirectedLink, Integer>());
        }
        // The current count defaults to maxShow when the group has no entry, and the click adds
        // maxShow to it. Example with maxShow 5: the first click stores 5 + 5 = 10, and the next
        // stores 10 + 5 = 15.
        int value = (MapSequence.fromMap(show).containsKey(directedLink) ? MapSequence.fromMap(show).get(directedLink) : view.maxShow) + view.maxShow;
        MapSequence.fromMap(show).put(directedLink, value);
        // The view is reinitialized and given the updated map before the refresh. The refreshed
        // render therefore loads with the new counts.
        view.init();
        view.show = show;
        // Sends a refresh of this component as the command response, re-rendering the element
        // whose id renderTemplate registered.
        Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
      }
    }));
  }
  protected void onEnter() {
    // Defaults FSI and lightVersion to false so later reads never get null. lightVersion is copied
    // into every child's parameters.
    if (getTemplateParameters().get("FSI") == null) {
      getTemplateParameters().put("FSI", false);
    }
    if ((Boolean) getTemplateParameters().get("lightVersion") == null) {
      getTemplateParameters().put("lightVersion", false);
    }
    try {
      // True only for Internet Explorer with a version of 7 or lower, for example "7.0". A missing
      // or non-numeric version string makes parseFloat throw, which falls back to false.
      isIE7 = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) <= 7;
    } catch (Exception ex) {
      isIE7 = false;
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter or is derived from the labeled input name and
    // the issue. It is registered as the refresh target so a refresh replaces this element.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);
    // When the component renders hidden, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linksPanel"));
    builderContext.append("\"");
    // p0 carries the issue, converted to a string by the type converter and HTML-escaped.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    // The class list always contains "links-panel", adds "links-panel_empty" when there are no
    // links, and appends any caller-supplied cssClass.
    builderContext.append(" class=\"links-panel ");
    if (!(((LinkPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLinks)) {
      builderContext.append("links-panel_empty");
    }
    builderContext.append(" ");
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (((LinkPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLinks) {
      // Writes one list per directed link key, headed by the link's capitalized role followed by a
      // colon.
      for (final DirectedLink directedLink : view.getLinkedIssues().keySet()) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" class=\"links\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li class=\"listCaption\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(directedLink.getCapitalizedRole()));
        builderContext.append(":");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        for (Link link : view.getLinkedIssues().get(directedLink).getIssueLinks()) {
          builderContext.appendIndent();
          // Builds fresh parameters for each link: its id, the link itself, lightVersion and the
          // IE7 flag.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("linkKey", link.getId());
          childTemplateParameters.put("link", link);
          childTemplateParameters.put("lightVersion", (Boolean) ((LinkPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"));
          childTemplateParameters.put("isIe7", isIE7);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name combines "ol" with the link id. A child with that name kept from an
            // earlier render is reused with the new parameters, so its state carries over;
            // otherwise a new child is created.
            String childTemplateName = ParameterUtil.<String>getParameterString("ol", link.getId());
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the child is created detached with no controller,
            // parent or name.
            childTemplateComponent = new Link_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("ol");
          childTemplateComponent.setCallParam(link.getId());
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child under its template name so the next render can find it as an old
            // child.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<li class=\"moreLinks\">");
        // The "moreLinks" item is always written, but the anchor appears only when the view
        // reports a positive number of hidden links for this group. Otherwise the item stays
        // empty.
        if (view.getMore(directedLink) > 0) {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMore"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 and p1 hold the prototype and direction, which the showMore handler reads back as
          // parameters 0 and 1.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getPrototype())));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getDirection())));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The id combines the showMore input name with the prototype and direction, so each
          // group's anchor gets its own id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMore"), directedLink.getPrototype(), directedLink.getDirection())));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
          builderContext.append(">");
          // The inner "loading" span carries the same prototype and direction, with an id built
          // from the loading input name.
          builderContext.append("<span");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loading"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getPrototype())));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getDirection())));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loading"), directedLink.getPrototype(), directedLink.getDirection())));
          builderContext.append("\"");
          builderContext.append(" class=\"loading\"");
          builderContext.append(">");
          builderContext.append("&nbsp;");
          builderContext.append("</span>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent(("LinkPanel.{count}_more"), builderContext, view.getMore(directedLink));
          builderContext.append("&hellip;");
          builderContext.append("</a>");
        }
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Walks the same groups and links as renderTemplate and creates or reuses the same "ol"-named
   * children with the same parameters, but writes no markup. The naming and parameters must stay
   * in step with renderTemplate so both passes find the same children. Unlike renderTemplate, it
   * sets no ref name or call parameter, and in the detached case it uses the parameters-only
   * constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((LinkPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLinks) {
      for (final DirectedLink directedLink : view.getLinkedIssues().keySet()) {
        for (Link link : view.getLinkedIssues().get(directedLink).getIssueLinks()) {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("linkKey", link.getId());
          childTemplateParameters.put("link", link);
          childTemplateParameters.put("lightVersion", (Boolean) ((LinkPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"));
          childTemplateParameters.put("isIe7", isIE7);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.<String>getParameterString("ol", link.getId());
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }
}
