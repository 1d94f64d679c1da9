/*
 * Renders a banner, inside a div whose id comes from the labeled input "messageContent", that lets
 * the user widen an issue selection from the current page to every found issue, or clear that
 * wider selection again. The template parameter "pagerInfo" must hold a PagerInfo, which supplies
 * page size, total size, exactness and the found-issue count. Three fields hold the state:
 * visible, allSelected and issuesOnPageCount. onEnter clears both flags, so nothing shows until a
 * caller invokes setVisible(true, count). Clicks on the two rendered links go to handlers that
 * change allSelected, queue a refresh and send JavaScript that updates the client-side issues
 * list.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectAllIssues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set to true only by the select-all click, and cleared by onEnter, by the clear click and by
   * every change of visibility in setVisible.
   */
  private boolean allSelected;
  /**
   * Shown in the "selected ... issues on this page" message, and written only by setVisible.
   */
  private int issuesOnPageCount;
  /**
   * Decides both the "hidden" class on the outer div and whether the inner selector is rendered at
   * all.
   */
  private boolean visible;

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAllIssues", templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent() {
    super(null, null, "SelectAllIssues");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("selectAllIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // setSelectAll queues a server-side refresh, and the eval response then marks the
        // browser's issues list as covering all found issues, so the rendered banner and the
        // client state change together.
        setSelectAll(true);

        SelectAllIssues_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext __context__) {
            __context__.appendIndent();
            __context__.appendIndent();
            __context__.append("issues.issuesList.allFoundIssuesAreSelected = true;");
            __context__.appendNewLine();
            __context__.appendNewLine();
          }
        }, false, SelectAllIssues_HtmlTemplateComponent.this)));
      }
    }));

    addEventHandler(new TemplateEventHandler(this.getWidget("clearAllIssuesSelection").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same two steps as the select handler, in reverse: the refresh re-renders the "do you
        // want to select all" text, and clearSelectedAll resets the client-side list.
        setSelectAll(false);

        SelectAllIssues_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext __context__) {
            __context__.appendIndent();
            __context__.appendIndent();
            __context__.append("issues.issuesList.clearSelectedAll();");
            __context__.appendNewLine();
            __context__.appendNewLine();
          }
        }, false, SelectAllIssues_HtmlTemplateComponent.this)));
      }
    }));
  }

  @Override
  protected void onEnter() {
    allSelected = false;
    visible = false;
  }

  @Override
  protected void renderTemplate(Map<String, Object> __dependsOn__, TBuilderContext __context__) {
    // The refresh target is the same id that is written on the outer div below, so a queued
    // refresh re-renders this whole block.
    setRefreshElementId(ParameterUtil.getParameterString("id", new Object[] {__context__.getCurrentTemplateComponent().getFullLabeledInputName("messageContent")}));
    // When tryRenderHidden returns true for this id, nothing more is written for this render.
    if (tryRenderHidden(__dependsOn__, __context__, ParameterUtil.getParameterString("id", new Object[] {__context__.getCurrentTemplateComponent().getFullLabeledInputName("messageContent")}))) {
      return;
    }
    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("messageContent"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);

    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", new Object[] {__context__.getCurrentTemplateComponent().getFullLabeledInputName("messageContent")})));
    __context__.append("\"");
    __context__.append(" class=\"");
    // The class attribute is always written; it is empty when visible and "hidden" otherwise.
    if (!(visible)) {
      __context__.append("hidden");
    }
    __context__.append("\"");

    __context__.append(">");
    __context__.appendNewLine();
    __context__.increaseIndent();

    // The selector appears only when the found issues exceed one page: with a page size of 25 and
    // a total of 100 it is shown, while a total of 20 already fits on the page and leaves the
    // outer div empty.
    if (visible && ((PagerInfo) __context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize() < ((PagerInfo) __context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()) {
      __context__.appendIndent();

      __context__.append("<div");
      __context__.append(" class=\"selectAllselector\"");
      __context__.append(">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      {
        // Once all are selected, the count comes from getIssuesDTO().getSize(), not from
        // getTotalSize(), and the closure passed as the second message argument writes the
        // clear-selection link.
        if (allSelected) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAllIssues.All_{count}_found_issues_selected_{Clear_selection.}", __context__, new Object[] {
              ((PagerInfo) __context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().getSize(),
              new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext __context__) {
                  {
                    __context__.append("<a");
                    __context__.append(" cn=\"");
                    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("clearAllIssuesSelection"));
                    __context__.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(__context__);

                    __context__.append(" id=\"");
                    __context__.append(HtmlStringUtil.html(__context__.checkId("id", new Object[] {__context__.getCurrentTemplateComponent().getFullLabeledInputName("clearAllIssuesSelection")})));
                    __context__.append("\"");
                    __context__.append(" href=\"");
                    __context__.append("javascript:void(0)");
                    __context__.append("\"");

                    __context__.append(">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAllIssues.Clear_selection", __context__, new Object[] {});
                    __context__.append("</a>");
                  }
                }
              }});
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAllIssues.You_have_selected_{count}_issues_that_are_displayed_on_this_page", __context__, new Object[] {
              issuesOnPageCount});
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAllIssues.{count_for_plural}Do_you_want_to_{select_all_count}_found_issues", __context__, new Object[] {
              ((PagerInfo) __context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize(),
              new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                // This closure writes the select-all link that is passed into the localized
                // question; its body depends on whether exactly one issue was found.
                public void invoke(TBuilderContext __context__) {
                  __context__.appendIndent();
                  {
                    __context__.append("<a");
                    __context__.append(" cn=\"");
                    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("selectAllIssues"));
                    __context__.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(__context__);

                    __context__.append(" id=\"");
                    __context__.append(HtmlStringUtil.html(__context__.checkId("id", new Object[] {__context__.getCurrentTemplateComponent().getFullLabeledInputName("selectAllIssues")})));
                    __context__.append("\"");
                    __context__.append(" href=\"");
                    __context__.append("javascript:void(0)");
                    __context__.append("\"");

                    __context__.append(">");
                    __context__.appendNewLine();
                    __context__.increaseIndent();
                    {
                      // A total of exactly 1 uses the singular "select_{0}" message, and any other
                      // total uses "select_all_{0}". Both wrap getAllSize in a bold span.
                      if (((PagerInfo) __context__.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() == 1) {
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAllIssues.select_{0}", __context__, new Object[] {
                            new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                              public void invoke(TBuilderContext __context__) {
                                {
                                  __context__.append("<span class=\"");
                                  __context__.append("bold");
                                  __context__.append("\"");

                                  __context__.append(">");
                                  // The current template component is cast back to this class so
                                  // that the closure can reach the private getAllSize.
                                  __context__.append(HtmlStringUtil.html((((SelectAllIssues_HtmlTemplateComponent) __context__.getCurrentTemplateComponent()).getAllSize())));
                                  __context__.append("</span>");
                                }
                              }
                          }});
                      } else {
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAllIssues.select_all_{0}", __context__, new Object[] {
                            new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                              public void invoke(TBuilderContext __context__) {
                                {
                                  __context__.append("<span class=\"");
                                  __context__.append("bold");
                                  __context__.append("\"");

                                  __context__.append(">");
                                  __context__.append(HtmlStringUtil.html((((SelectAllIssues_HtmlTemplateComponent) __context__.getCurrentTemplateComponent()).getAllSize())));
                                  __context__.append("</span>");
                                }
                              }
                          }});
                      }
                    }
                    // The closing steps undo the increaseIndent done after the opening anchor tag,
                    // so the indentation stays balanced.
                    __context__.decreaseIndent();
                    __context__.appendIndent();
                    __context__.append("</a>");
                    __context__.appendNewLine();
                  }
                }
              }});
        }
      }
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();
    }
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();

  }

  /**
   * The page count is stored on every call, but load and refresh are queued only when visibility
   * actually changes. A second call setVisible(true, 25) after setVisible(true, 10) therefore
   * stores 25 without re-rendering, and the new count shows at the next render. Any change of
   * visibility also drops a select-all choice.
   */
  public void setVisible(boolean aVisible, int aIssuesCountOnPage) {
    issuesOnPageCount = aIssuesCountOnPage;
    if (visible != aVisible) {
      visible = aVisible;
      allSelected = false;
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
  }

  /**
   * A refresh is queued even when the value is unchanged.
   */
  public void setSelectAll(boolean aAllSelected) {
    allSelected = aAllSelected;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Both conditions are required, so a select-all choice left over while the banner is hidden does
   * not count.
   */
  public boolean isVisibleAndAllSelected() {
    return visible && allSelected;
  }

  /**
   * An exact total is written as a plain number, for example "120". An inexact total is instead
   * passed as the argument of the localized "SelectAllIssues.{count}" message.
   */
  private String getAllSize() {
    return ((PagerInfo) this.getTemplateParameters().get("pagerInfo")).isExactTotalSize()
        ? String.valueOf(((PagerInfo) this.getTemplateParameters().get("pagerInfo")).getTotalSize())
        : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectAllIssues.{count}", new Object[] {((PagerInfo) this.getTemplateParameters().get("pagerInfo")).getTotalSize()});
  }
}
