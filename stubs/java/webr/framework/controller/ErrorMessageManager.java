// Stand-in for the webr page framework: messages shown to the user by the client script.
package webr.framework.controller;

public class ErrorMessageManager {
  private ErrorMessageManager() {
  }

  public enum Severity {
    ERROR,
    WARNING,
    INFO
  }

  public static class Message {
    private final String text;
    private final Severity severity;
    private final String widgetId;

    public Message(String text, Severity severity, String widgetId) {
      this.text = text;
      this.severity = severity;
      this.widgetId = widgetId;
    }

    public String getText() {
      return text;
    }

    public Severity getSeverity() {
      return severity;
    }

    public String getWidgetId() {
      return widgetId;
    }
  }
}
