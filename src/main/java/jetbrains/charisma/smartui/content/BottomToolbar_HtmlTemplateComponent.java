/*
 * Renders the bottom toolbar of an issue list as HTML: a found-issues count, a page-size selector
 * and, when results exceed one page, first, previous, numbered, next and last page links, followed
 * by a script block that creates a client-side Pager bound to the four navigation links. onEnter
 * must run before rendering and before any event: it loads the current user's UserSearchRequest
 * into searchRequest, which rendering and the page-size change handler both read and the handler
 * writes. Page data comes from the "pagerInfo" template parameter, and link targets are built by
 * getPageUrl from the "filterData" parameter. The last-page link resolves its target only on
 * click, through a server handler that answers with a redirect.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BottomToolbar_HtmlTemplateComponent extends TemplateComponent {
  private boolean goToLastAvailable;
  /**
   * Per-user search settings shared by renderTemplate, which reads the page size and hierarchy
   * flag, and the issuesPerPage change handler, which writes the page size; it stays null until
   * onEnter has assigned it.
   */
  private UserSearchRequest searchRequest;

  /**
   * The constructors differ only in whether a controller, a parent component or template
   * parameters are supplied; whichever is not given is passed to the superclass as null.
   */
  public BottomToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fqTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, fqTemplateName, templateParameters);
  }

  public BottomToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fqTemplateName) {
    super(null, parentTemplateComponent, fqTemplateName);
  }

  public BottomToolbar_HtmlTemplateComponent(TemplateActionController controller, String fqTemplateName, Map<String, Object> templateParameters) {
    super(controller, null, fqTemplateName, templateParameters);
  }

  public BottomToolbar_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String fqTemplateName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, fqTemplateName, templateParameters);
  }

  /**
   * Without an explicit template name the component registers as "BottomToolbar", the same prefix
   * its localized message keys use.
   */
  public BottomToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BottomToolbar", templateParameters);
  }

  public BottomToolbar_HtmlTemplateComponent() {
    super(null, null, "BottomToolbar");
  }

  /**
   * Registers two server-side handlers: a change of the issuesPerPage select updates the stored
   * page size, and a click on lastPageLink redirects to the last page of the current results.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("issuesPerPage").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The submitted select value is read as an Integer and written back only when it differs
        // from the stored page size, so choosing the option that is already active leaves the
        // search request untouched.
        if (searchRequest.getResultsPerPage() != ((Integer) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("issuesPerPage")).getWidgetId(), Integer.class)).intValue()) {
          searchRequest.setResultsPerPage((Integer) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("issuesPerPage")).getWidgetId(), Integer.class));
        }
      }
    }));
    // the last page link has no static href; its target is computed from the current result size on click
    addEventHandler(new TemplateEventHandler(getWidget("lastPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // foundIssues is the size of the loaded issue DTO list, not the total shown in the label;
        // PagerInfo turns it into the first row of the last page.
        int foundIssues = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO().getSize();
        // refLink is forced to true so getPageUrl builds a real folder URL here, even though the
        // rendered link only carries a void href; the URL is returned to the browser as a redirect
        // command response.
        String url = getPageUrl(true, ((PagerInfo) getTemplateParameters().get("pagerInfo")).getLastPageFirstRow(foundIssues));
        Widget.addCommandResponseSafe(BottomToolbar_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(BottomToolbar_HtmlTemplateComponent.this, url));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // The search request belongs to the user returned by the currentUser provider, so each user
    // keeps their own page size; renderTemplate and the change handler both depend on this
    // assignment.
    searchRequest = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // Counts a usage statistic for the chosen page size; only 10, 25, 50 and 100 have a feature
    // bean here, so any other value, such as the Integer.MAX_VALUE used for "All", records
    // nothing.
    switch (searchRequest.getResultsPerPage()) {
      case 10:
        ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription) ServiceLocator.getBean("featureIssueList10PerPage")));
        break;
      case 25:
        ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription) ServiceLocator.getBean("featureIssueList25PerPage")));
        break;
      case 50:
        ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription) ServiceLocator.getBean("featureIssueList50PerPage")));
        break;
      case 100:
        ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription) ServiceLocator.getBean("featureIssueList100PerPage")));
        break;
    }
  }

  /**
   * Writes the markup in document order into builderContext, keeping every increaseIndent paired
   * with a decreaseIndent so closing tags line up with their openings; the JavaScript goes into a
   * separate content block at the very end.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> params, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The outer element is the bottomToolbar widget, referenced by its cn path and a checked id;
    // setVisible later finds this element through the same widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bottomToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar jt-player jt-player_list\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Both branches pass the same count and plus arguments and differ only in the message key, the
    // hierarchy one speaking of relevant issues. The count is the pager total plus
    // createdIssuesCount, e.g. a total of 40 with 2 created issues gives 42. createdIssuesCount is
    // unboxed to int, so that parameter must be present. The boolean after the count is true when
    // the pager total is not exact.
    if (searchRequest.isShowHierarchy()) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.Found_{count}{conditional__plus}_relevant_issues", builderContext
        , ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() + ((int) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssuesCount")), !(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isExactTotalSize()), new _FunctionTypes._void_P1_E0 <TBuilderContext> () {
        // Renders the localized plus marker for the {conditional__plus} placeholder, paired with
        // the preceding flag that signals an inexact total.
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.plus_1", builderContext);
        }
      }
      );
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.Found_{count}{conditional__plus}_issues", builderContext
        , ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() + ((int) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssuesCount")), !(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isExactTotalSize()), new _FunctionTypes._void_P1_E0 <TBuilderContext> () {
        // Same plus marker as in the hierarchy branch, kept under its own message key for the
        // plain issue text.
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.plus_2", builderContext);
        }
      }
      );
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "{0}{1}" message takes two rendered fragments: the first closure below supplies the
    // page-size select and the second the per-page label.
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.{0}{1}", builderContext
      , new _FunctionTypes._void_P1_E0 <TBuilderContext> () {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
          // registerInputValue registers the stored page size as the initial value of the
          // issuesPerPage input and returns the value to mark as selected; the change handler
          // later reads this same input back through getLabeledInputValue.
          int selectedOption = (Integer) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(searchRequest.getResultsPerPage()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"), true), false);
          // Option labels are produced by render on the current component, so the
          // Integer.MAX_VALUE option shows the localized "All" text and every other option shows
          // its number.
          _FunctionTypes._return_P1_E0<? extends String, ? super Integer> optionText = new _FunctionTypes._return_P1_E0 <String, Integer> () {
            public String invoke(Integer option) {
              return ((BottomToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).render(option);
            }
          };
          builderContext.appendIndent();
          builderContext.append("<select");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesPerPage"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input jt-input jt-player-selector\"");
          builderContext.append(">");
          // One option per entry of PagerInfo.PAGE_SIZES, in that order; each value attribute is
          // the number converted to text by typeConvertManager, which the change handler reads
          // back as an Integer.
          for (Integer option : PagerInfo.PAGE_SIZES) {
            builderContext.appendIndent();
            builderContext.append("<option");
            // selectedOption is a primitive int that is boxed for isEqual, so matching is by
            // value: with a stored size of 50 only the 50 option gets selected="selected".
            if (isEqual(option, selectedOption)) {
              builderContext.append(" selected=\"selected\"");
            }
            builderContext.append(" value=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(option)));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(optionText.invoke(option)));
            builderContext.append("</option>");
            builderContext.appendNewLine();
          }
          builderContext.append("</select>");
          builderContext.appendNewLine();
          builderContext.append("</div>");
        }
      }

      , new _FunctionTypes._void_P1_E0 <TBuilderContext> () {
        // Supplies the {1} fragment, the localized per-page label wrapped in its own toolbar item.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\"><div");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar._per_page", builderContext);
          builderContext.append("</div>");
          builderContext.append("</div>");
        }
      }

    );
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Pager links are rendered only when the total exceeds one page: a total of 30 with a page
    // size of 25 shows them, while a total of exactly 25 does not. The script block at the end is
    // emitted in either case.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip shows the keyboard shortcut registered as FirstPage in the key container; the
      // other navigation links use PrevPage, NextPage and LastPage the same way.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item sb-border-left3 ");
      // Without a previous page the first-page link is styled disabled, and because hasPrevPage is
      // also passed as refLink below it gets a void href instead of a URL.
      if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" sb-border-left3 jt-player-nav-btn\"");
      builderContext.append(" href=\"");
      // The first page always starts at row 0.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-nav-btn\"");
      builderContext.append(" href=\"");
      // The previous link targets the first row of the previous page; the same hasPrevPage flag
      // disables it and voids its href while on the first page.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // When page buttons exist before the visible range, a localized ellipsis item is placed
      // ahead of the numbered buttons.
      if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d jt-player-text\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.dots_1", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Each visible page button is addressed by its index i within the visible range; PagerInfo
      // maps i to the page number shown and to that page's first row.
      for (int i = 0; i < ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsCount(); i++) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries the button index as a parameter of the single pageLink widget, and checkId
        // receives the same index so each button's id stays distinct.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(i)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), i)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-player-item ");
        // The first button (i == 0) gets the sb-border-left3 class only when there is no previous
        // page.
        if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) && i == 0) {
          builderContext.append("sb-border-left3");
        }
        builderContext.append(" ");
        // The current page's button is marked jt-player-current; its refLink below is false, so it
        // links to javascript:void(0) and clicking it does not reload the same page.
        if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(i)) {
          builderContext.append("jt-player-current");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(i)), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(i))));
        builderContext.append("\">");
        // The label is the page number PagerInfo assigns to button i, HTML-escaped as text.
        builderContext.append(HtmlStringUtil.html(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(i)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Trailing ellipsis, shown when further page buttons lie past the visible range.
      if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d jt-player-text\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BottomToolbar.dots_2", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-nav-btn\"");
      builderContext.append(" href=\"");
      // The next link mirrors the previous one, using hasNextPage both to style it disabled and to
      // void its href on the last page.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-player-ico jt-player-ico_next\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item sb-border-right3 ");
      // Disabled styling follows hasNextPage, exactly as for the next link.
      if (!(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-nav-btn\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-player-ico jt-player-ico_next\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-player-ico jt-player-ico_next\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script is collected into the __JAVASCRIPT_CONTENT__ block rather than the inline markup
    // and must be closed by endContentBlock. It builds a charisma.smartui.Pager from the first,
    // previous, next and last link elements, each located by its widget id escaped as a JavaScript
    // string literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "firstPageLink"))));
    builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "prevPageLink"))));
    builderContext.append("\", []), nextPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "nextPageLink"))));
    builderContext.append("\", []), lastPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "lastPageLink"))));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Returns the folder URL for the filter's folder and input query starting at firstRowIndex, or
   * javascript:void(0) when refLink is false. A negative row index is passed as null, so
   * getPageUrl(true, -1) builds the URL with no start row while getPageUrl(true, 0) passes 0. The
   * "filterData" template parameter must be set.
   */
  public String getPageUrl(boolean refLink, int firstRowIndex) {
    return (refLink ? SpecialFolders.getUrl(((FilterData) getTemplateParameters().get("filterData")).getFolder(), ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery(), firstRowIndex >= 0 ? firstRowIndex : null) : "javascript:void(0)");
  }

  /**
   * Shows or hides the already rendered toolbar without re-rendering it, by queuing a command
   * response whose script finds the bottomToolbar element and calls setVisible on it with the
   * given flag.
   */
  public void setVisible(final boolean visible) {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
      ContentBuilder.toString(
        new _FunctionTypes._void_P1_E0 <TBuilderContext> () {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id is escaped as a JavaScript string literal before being placed inside
            // the quotes.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bottomToolbar"))));
            builderContext.append("\", [])).setVisible(");
            builderContext.append(Boolean.toString(visible));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }

      , false, this)));
  }

  // Integer.MAX_VALUE stands for the "all issues" page size
  private String render(Integer option) {
    // For example, 25 renders as "25", while Integer.MAX_VALUE is replaced by the localized
    // BottomToolbar.All message.
    return (option.intValue() == Integer.MAX_VALUE ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BottomToolbar.All") : option.toString());
  }

  /**
   * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise equals
   * decides, so boxed numbers compare by value.
   */
  private static boolean isEqual(Object value, Object value2) {
    return (value != null ? value.equals(value2) : value == value2);
  }
}
