/*
 * Renders a preview div for comment text. The text is turned into HTML by a markup builder that
 * takes its settings from the current user's profile and the "issue" parameter, with markdown
 * switched on or off by "usesMarkdown". onEnter sets "usesMarkdown" to false when it is missing,
 * so the Boolean cast during rendering never receives null. The div gets the "hidden" class when
 * the text is null or only whitespace, but the renderer is still called and its output is still
 * written.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentPreview_HtmlTemplateComponent extends TemplateComponent {

  public CommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, refName, parameters);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> parameters) {
    super(controller, null, refName, parameters);
  }

  public CommentPreview_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(controller, parentTemplateComponent, refName, parameters);
  }

  public CommentPreview_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "CommentPreview", parameters);
  }

  public CommentPreview_HtmlTemplateComponent() {
    super(null, null, "CommentPreview");
  }

  /**
   * Only an absent or null entry is replaced; an explicit true is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("usesMarkdown") == null) {
      getTemplateParameters().put("usesMarkdown", false);
    }
  }

  protected void renderTemplate(Map<String, Object> data, TBuilderContext builderContext) {
    // The refresh id comes from the full labeled input name of "commentPreview", the same value
    // checkId later writes into the div's id attribute.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview")});
    setRefreshElementId(elementId);
    if (tryRenderHidden(data, builderContext, elementId)) return;
    // Adds "hidden" to the class list when commentText is null or empty after trimming. For
    // example, "   " trims to "" and is hidden, while " hi " trims to "hi" and stays visible.
    builderContext.appendIndent(); builderContext.append("<div"); builderContext.append(" cn=\""); builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentPreview")); builderContext.append("\""); HtmlComponentUtil.addTemplateParamAttributes(builderContext); builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentPreview")}))); builderContext.append("\""); builderContext.append(" class=\"comment-preview "); if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText") == null || isEmpty_d5z10x_a0a1b0c0b0b(trim_d5z10x_a0a0b1a2a1a1(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText"))))) {
      builderContext.append("hidden");
    }
    builderContext.append("\""); builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The renderer's result is appended directly, without the HtmlStringUtil.html call used for
    // the ids. Null commentText is passed to render unchanged.
    builderContext.appendIndent(); builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).markdown((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("usesMarkdown")).render((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentText")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent(); builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Null-safe emptiness test: true for null or a zero-length string. A whitespace-only string is
   * not empty here, so the caller trims first.
   */
  public static boolean isEmpty_d5z10x_a0a1b0c0b0b(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null-safe trim: null stays null instead of throwing, and isEmpty then counts it as empty.
   */
  public static String trim_d5z10x_a0a0b1a2a1a1(String str) {
    return str == null ? null : str.trim();
  }
}
