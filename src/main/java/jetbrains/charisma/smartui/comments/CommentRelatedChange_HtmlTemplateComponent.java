/*
 * Renders a div with one line for each event in the change parameter. For each event it asks the
 * optional eventRendererDispatch bean for a renderer, and uses that renderer's output when its
 * guard accepts the event. Otherwise it writes the localized CommentRelatedChange.Changed_{time}
 * message, filled with the event time in the current user's time zone. The div id comes from the
 * component's labeled input name and is also registered as the element to refresh.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.event.EventRenderer;
import jetbrains.charisma.event.EventRendererDispatch;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The changes of the issue made together with a comment, one line each: written by the renderer of the event's
 * kind (bean eventRendererDispatch), else the time of the change. Parameter: change (the list of events).
 */
public class CommentRelatedChange_HtmlTemplateComponent extends TemplateComponent {
  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Constructors without an action controller pass null for it, and those without a parent pass
    // null; the no-name ones use "CommentRelatedChange".
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentRelatedChange", templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent() {
    super(null, null, "CommentRelatedChange");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the full labeled input name of "change" and serves both as the div id
    // and as the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("change"));
    // The refresh id is set before tryRenderHidden, so it is recorded even when that call returns
    // true and nothing else is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The dispatch bean is optional; when it is null, the renderer stays null and every event gets
    // the time line.
    EventRendererDispatch dispatch = ServiceLocator.getOptionalBean("eventRendererDispatch");
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"comment-related-change\">");
    builderContext.appendNewLine();
    // increaseIndent and decreaseIndent only shape the output layout and must stay paired around
    // the loop.
    builderContext.increaseIndent();
    // The change parameter is cast unchecked to a List of events.
    for (Event event : (List<Event>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")) {
      EventRenderer renderer = dispatch == null ? null : dispatch.findRenderer(event);
      builderContext.appendIndent();
      builderContext.append("<div class=\"comment-related-change__item\">");
      // A renderer is used only when its guard accepts the event, and its output is appended
      // without escaping, unlike the fallback.
      if (renderer != null && renderer.guard(event)) {
        builderContext.append(renderer.render(event));
      } else {
        // Fallback path: the timestamp is converted to the current user's time zone, printed with
        // the "optimal" formatter in the localizer's locale, inserted into the message, and
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentRelatedChange.Changed_{time}", DateTimeOperations.print(DateTimeOperations.convert(event.getTimestamp(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("optimal"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))));
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
