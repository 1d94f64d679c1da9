/*
 * Files an application exception as an issue in an external tracker over HTTP, and builds text
 * blocks describing the running server. Callers take the lazily created single instance from get()
 * and call postException, which logs in, posts the issue with the stack trace and the user's text,
 * and wraps the outcome in a ReportStatus. On success the status message is an HTML link that
 * getMessage builds from the tracker address and the issue id read back from the response.
 * getSystemInfo and getExtendedSystemInfo build newline-separated lines of version, build, time,
 * host, JVM, OS and memory details.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TrackerBugReporter {
  protected static Log log = LogFactory.getLog(TrackerBugReporter.class);

  /**
   * Account name sent together with PASSWORD as query parameters to the tracker's login endpoint.
   */
  public static final String LOGIN = "app_exception";
  public static final String PASSWORD = "<password>";
  /**
   * Short name of the project that receives every reported issue.
   */
  private static final String PROJECT_SHORT_NAME = "JT";
  private static final String REPORTED_ISSUE_TYPE = "Exception";
  /**
   * Fallback address used when the TRACKER_URL setting is absent; it ends with a slash because
   * request paths are appended directly.
   */
  public static final String JETBRAINS_YOUTRACK_URL = "https://youtrack.jetbrains.com/";
  // the setting of the tracker that gets the reports (its address with a trailing slash)
  public static final String TRACKER_URL = "jetbrains.youtrack.bugReportUrl";
  private static TrackerBugReporter instance = null;
  /**
   * The greedy leading .* makes the match take the last id="..." on a line, e.g. a body <issue
   * id="JT-5"/> yields group 1 "JT-5".
   */
  private static Pattern ISSUE_ID_PATTERN = Pattern.compile(".*id=\"([^\"]+)\".*");

  private TrackerBugReporter() {
  }

  /**
   * Returns a failure status instead of throwing when the request fails, but an IOException from
   * closing the client is rethrown as a RuntimeException.
   */
  public ReportStatus postException(Throwable thr, String userMessage) {
    final String issueId;
    final String description;
    ReportStatus result;

    // The summary is the exception's message and the description is the stack trace, a newline,
    // then the user's text; both are computed before the null check below.
    issueId = ExceptionUtil.getMessage(thr);
    description = ExceptionUtil.stackTraceToString(thr) + '\n' + userMessage;

    // With no throwable, no request is made and a failed status with a "nothing to report" message
    // is returned.
    if (thr == null) {
      result = new ReportStatus(
          false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.Nothing_to_report", new Object[0])
      );
    } else {
      String trackerUrl = getTrackerUrl();
      // A new client is built for each report and closed in the finally block.
      CloseableHttpClient httpClient = HttpClientBuilder.create().build();
      try {
        URIBuilder uri;
        HttpResponse httpResponse;
        int statusCode;

        // Logs in first; the response is not read, but the issue is posted right after through the
        // same client.
        uri = new URIBuilder(trackerUrl + "rest/user/login").
            addParameter("login", LOGIN).addParameter("password", PASSWORD);
        HttpPost logonPost = new HttpPost(uri.build());
        httpClient.execute(logonPost);
        // All issue fields travel as query parameters, and affectedVersions is the version of the
        // running application.
        uri = new URIBuilder(trackerUrl + "rest/issue").
            addParameter("project", PROJECT_SHORT_NAME).
            addParameter("summary", issueId).
            addParameter("description", description).
            addParameter("type", REPORTED_ISSUE_TYPE).
            addParameter("affectedVersions", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
        HttpPost m = new HttpPost(uri.build());
        httpResponse = httpClient.execute(m);
        statusCode = httpResponse.getStatusLine().getStatusCode();
        // Any 2xx code counts as accepted, e.g. 201 goes on to parse the body while 404 logs the
        // code and returns a failure.
        if (200 <= statusCode && statusCode < 300) {
          String response;
          response = EntityUtils.toString(httpResponse.getEntity());
          // Preset to failure so that a 2xx body without an id attribute yields the "can't parse
          // server response" message.
          result = new ReportStatus(false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.Can_t_parse_server_response", new Object[0]));
          Matcher matcher = ISSUE_ID_PATTERN.matcher(response);
          if (matcher.find()) {
            result = new ReportStatus(true, getMessage(matcher.group(1)));
          }
        } else {
          if (log.isErrorEnabled()) {
            log.error("Error sending exception with answer code: " + statusCode);
          }
          result = new ReportStatus(
              false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue", new Object[0])
          );
        }
      } catch (RuntimeException e) {
        // Only timeouts wrapped as the cause of a RuntimeException get the "server responds too
        // slow" message; a SocketTimeoutException thrown directly falls to the generic catch
        // below.
        if (e.getCause() instanceof SocketTimeoutException) {
          if (log.isErrorEnabled()) {
            log.error("Request timed out", e);
          }
          result = new ReportStatus(
              false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrackerBugReporter.Server_responds_too_slow", new Object[0])
          );
        } else {
          if (log.isErrorEnabled()) {
            log.error("Can't report", e);
          }
          result = new ReportStatus(
              false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue", new Object[0])
          );
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Can't report", e);
        }
        result = new ReportStatus(
            false, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue", new Object[0])
        );
      } finally {
        try {
          httpClient.close();
        } catch (IOException e) {
          // A close failure here replaces whatever result was computed above.
          throw new RuntimeException(e);
        }
      }
    }
    return result;
  }

  /**
   * Renders the localized thank-you text, passing as its issue id argument an anchor that points
   * to the tracker address plus "issue/" plus the id, with both parts HTML-escaped; e.g. id JT-5
   * links to the tracker address followed by issue/JT-5.
   */
  private String getMessage(final String issueId) {
    return ContentBuilder.toString((new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext context) {
        context.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TrackerBugReporter.Thank_you_for_your_help_Issue_{issue_id}_was_reported", context, new Object[]{(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext context) {
            context.append("<a href=\"");
            context.append(HtmlStringUtil.html(getTrackerUrl()));
            context.append("issue/");
            context.append(HtmlStringUtil.html(issueId));
            context.append("\">");
            context.append(HtmlStringUtil.html(issueId));
            context.append("</a>");
          }
        })});
        context.appendNewLine();
      }
    }), false);
  }

  /**
   * Reads the configured tracker address, falling back to the default one when the setting is
   * absent.
   */
  private static String getTrackerUrl() {
    return ConfigurationParameter.getParameter(TRACKER_URL, JETBRAINS_YOUTRACK_URL);
  }

  /**
   * Returns three lines, each preceded by a newline, so the text starts with a line break; the
   * time is printed in full date-time format in the server's default zone with English names.
   */
  public String getSystemInfo(Long thrownDate) {
    StringBuilder builder = new StringBuilder();
    builder.append('\n').append("version: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    builder.append('\n').append("build: ").append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
    builder.append('\n').append("Thrown at: ").append(DateTimeOperations.print(DateTimeOperations.convert(thrownDate, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH));
    return builder.toString();
  }

  public String getExtendedSystemInfo(String description) {
    // A null description starts the text empty instead of with "null".
    StringBuilder builder = new StringBuilder(description == null ? "" : description);
    try {
      String canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
      builder.append('\n').append("host: ").append(canonicalHostName);
    } catch (UnknownHostException e) {
      // ignore
    }
    try {
      String baseUrl = (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null);
      builder.append('\n').append("base url: ").append(baseUrl);
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        log.error("Can't get base url", t);
      }
    }

    final String[] props = new String[]{"java.version", "java.vendor", "java.vm.specification.version", "java.vm.specification.vendor", "java.vm.specification.name", "java.vm.version", "java.vm.vendor", "java.vm.name", "java.specification.version", "java.specification.vendor", "java.specification.name", "java.class.version", "os.name", "os.arch", "os.version"};
    for (String propName : props) {
      String propValue = System.getProperty(propName);
      // Properties that are missing or empty produce no line.
      if (propValue != null && propValue.length() > 0) {
        builder.append('\n').append(propName).append(": ").append(propValue);
      }
    }
    appendSize(builder, "Max memory: ", Runtime.getRuntime().maxMemory());
    appendSize(builder, "Free memory: ", Runtime.getRuntime().freeMemory());
    appendSize(builder, "Total memory: ", Runtime.getRuntime().totalMemory());
    builder.append('\n').append("Available processors: ").append(Runtime.getRuntime().availableProcessors());
    return builder.toString();
  }

  /**
   * Prints both a rounded readable size and the exact count, e.g. 536870912 becomes "512 MB
   * (536870912 bytes)".
   */
  private void appendSize(StringBuilder builder, String fieldName, long fieldValue) {
    builder.append('\n').append(fieldName).append(FileUtils.byteCountToDisplaySize(fieldValue)).append(" (").append(fieldValue).append(" bytes)");
  }

  /**
   * Creates the instance on first call and returns the same one afterwards.
   */
  public static TrackerBugReporter get() {
    if (instance == null) {
      instance = new TrackerBugReporter();
    }
    return instance;
  }

  /**
   * Outcome of postException; the message is HTML with an issue link on success and localized
   * error text otherwise.
   */
  public static class ReportStatus {
    private boolean succeed;
    private String message;

    public ReportStatus(boolean succeed, String message) {
      this.succeed = succeed;
      this.message = message;
    }

    public boolean isSucceed() {
      return succeed;
    }

    public String getMessage() {
      return message;
    }
  }
}
