package jetbrains.charisma;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.YouTrackStartup;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpMethod;
import org.htmlunit.NicelyResynchronizingAjaxController;
import org.htmlunit.ScriptException;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * The program, started once for all tests on a free port, and a browser to call it over HTTP.
 */
public abstract class RunningProgram {
  public static final String ROOT_PASSWORD = "secret";
  public static final String MAIL_FROM = "tracker@127.0.0.1";
  protected static YouTrackStartup program;
  // the SMTP server the program sends its mail to
  protected static Mailbox mailbox;

  @BeforeClass
  public static synchronized void startProgram() throws Exception {
    // Started once per JVM, so later test classes reuse the same program and mailbox.
    if (program == null) {
      // The properties must be set before start so the program reads them at startup. The mailbox
      // starts first because its port is the SMTP port.
      System.setProperty("jetbrains.youtrack.overrideRootPassword", ROOT_PASSWORD);
      mailbox = Mailbox.start();
      System.setProperty("jetbrains.youtrack.enableSmtp", "true");
      System.setProperty("jetbrains.youtrack.smtpHost", "127.0.0.1");
      System.setProperty("jetbrains.youtrack.smtpPort", String.valueOf(mailbox.getPort()));
      System.setProperty("jetbrains.youtrack.smtpFrom", MAIL_FROM);
      // Port 0 means a free port, which uri reads from program.getPort().
      program = YouTrackStartup.start(0);
    }
  }

  protected static <T> T inTransaction(_FunctionTypes._return_P0_E0<T> code) {
    return _Txn.eval(code);
  }

  public static class Answer {
    public final int status;
    public final String body;
    public final HttpResponse<String> response;

    Answer(HttpResponse<String> response) {
      this.status = response.statusCode();
      this.body = response.body();
      this.response = response;
    }

    public String header(String name) {
      return response.headers().firstValue(name).orElse(null);
    }
  }

  // A browser of its own: cookies (the HTTP session) kept between calls, redirects not followed
  public static class Browser {
    /**
     * Each Browser has its own cookies and so its own session. HttpClient does not follow
     * redirects by default, so 3xx answers come back as they are.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public Answer get(String path) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    public Answer delete(String path) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).DELETE());
    }

    // name, value, name, value...: sent as a form
    public Answer post(String path, String... form) throws Exception {
      // With no fields, the request has an empty body and no Content-Type.
      if (form.length == 0) {
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.noBody()));
      }
      return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(encode(form))));
    }

    public Answer send(String method, String path, String contentType, String body) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body)));
    }

    public Answer send(HttpRequest.Builder request) throws Exception {
      return new Answer(client.send(request.build(), HttpResponse.BodyHandlers.ofString()));
    }

    // opens a page (it must answer 200), as the browser loads it with its script
    public Page open(String path) throws Exception {
      Answer answer = get(path);
      if (answer.status != 200) {
        throw new AssertionError("GET " + path + " answered " + answer.status + " " + answer.header("Location"));
      }
      return new Page(this, answer.body);
    }

    public Browser login(String login, String password) throws Exception {
      // The credentials go in the query string, and the body is empty.
      Answer answer = post("/rest/user/login?" + encode("login", login, "password", password));
      if (answer.status != 200) {
        throw new AssertionError("Login of " + login + " failed: " + answer.status + " " + answer.body);
      }
      return this;
    }

    public URI uri(String path) {
      return URI.create("http://127.0.0.1:" + program.getPort() + path);
    }

    public static String encode(String... form) {
      StringBuilder result = new StringBuilder();
      // i + 1 < length drops a trailing name with no value. encode("a", "b c", "d") gives "a=b+c".
      for (int i = 0; i + 1 < form.length; i += 2) {
        result.append(result.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
      }
      return result.toString();
    }
  }

  // A page as its script sees it: the window id, the HTML (the page's, then the parts each answer refreshed) and the
  // names of the events the page may post, which each answer registers anew
  public static class Page {
    private static final Pattern WINDOW = Pattern.compile("Webr\\.init\\(\"([^\"]*)\"");
    private static final Pattern EVENTS = Pattern.compile("Webr\\.cmd\\.register\\(\"([^\"]*)\"\\)");
    private final Browser browser;
    public final String windowId;
    public String html;
    private List<String> events;

    Page(Browser browser, String html) {
      Matcher window = WINDOW.matcher(html);
      // Without the Webr.init call there is no window id to post events with.
      if (!(window.find())) {
        throw new AssertionError("Not a page of the page framework: " + html);
      }
      this.browser = browser;
      this.windowId = window.group(1);
      this.html = html;
      this.events = registered(html);
    }

    // the one event whose name ends with the suffix, e.g. "-ewfd:methodCall_save" or "-sl-export:click"
    public String event(String suffix) {
      List<String> found = new ArrayList<String>();
      for (String event : events) {
        if (event.endsWith(suffix)) {
          found.add(event);
        }
      }
      // Exactly one event must match, so a suffix that is too short fails rather than picking one.
      if (found.size() != 1) {
        throw new AssertionError("Events ending with " + suffix + ": " + found + " of " + events);
      }
      return found.get(0);
    }

    // posts the event of the suffix as the script does: the window, the event, then name, value... (inputs by name,
    // __param__x of a method call, p0.. of the clicked element)
    public Answer post(String eventSuffix, String... params) throws Exception {
      // __window and __event come first, then the caller's pairs.
      List<String> form = new ArrayList<String>(Arrays.asList("__window", windowId, "__event", event(eventSuffix)));
      form.addAll(Arrays.asList(params));
      Answer answer = browser.post("/_events", form.toArray(new String[0]));
      if (answer.status != 200) {
        throw new AssertionError("Event " + eventSuffix + " answered " + answer.status);
      }
      // An answer that registers no events leaves the previous list in place. Otherwise the last
      // register call in the answer wins.
      List<String> registered = registered(answer.body);
      if (registered != null) {
        events = registered;
      }
      // The answer is script holding HTML in string literals. Undoing \x3C, \" and \n lets tests
      // search html for markup. Answers are appended, so html only grows.
      html += answer.body.replace("\\x3C", "<").replace("\\\"", "\"").replace("\\n", "\n");
      return answer;
    }

    // sends a file as the page's file input does (multipart/form-data, field "file")
    public Answer upload(String path, String fileName, String contentType, byte[] content) throws Exception {
      // A boundary taken from nanoTime is unlikely to occur in the content.
      String boundary = "----page" + System.nanoTime();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.write(content);
      body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      return browser.send(HttpRequest.newBuilder(browser.uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    private static List<String> registered(String script) {
      String names = null;
      for (Matcher m = EVENTS.matcher(script); m.find(); ) {
        names = m.group(1);
      }
      // The names are separated by a literal backslash-n in the script, which the regex "\\\\n"
      // matches.
      return names == null ? null : Arrays.asList(names.split("\\\\n"));
    }
  }

  // A browser that runs the pages' scripts (HtmlUnit): its user signs in, opens pages, clicks and types; the script
  // errors of its pages (and what the scripts log as errors) are kept, and a test ends with none
  public static class Window implements AutoCloseable {
    public final WebClient client = new WebClient(BrowserVersion.CHROME);
    public final List<String> scriptErrors = new ArrayList<String>();
    public HtmlPage page;

    public Window() {
      client.getOptions().setCssEnabled(false);
      // Script errors and failing statuses do not throw here. Script errors are collected and
      // checked in close.
      client.getOptions().setThrowExceptionOnScriptError(false);
      client.getOptions().setThrowExceptionOnFailingStatusCode(false);
      // Makes requests started by user actions run synchronously, so the page is updated when
      // click or type returns.
      client.setAjaxController(new NicelyResynchronizingAjaxController());
      client.setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
        public void scriptException(HtmlPage page, ScriptException e) {
          scriptErrors.add(e.getMessage());
        }
      });
      // Only console errors are kept, as script errors. All other levels are discarded.
      client.getWebConsole().setLogger(new org.htmlunit.WebConsole.Logger() {
        public boolean isTraceEnabled() { return false; }
        public void trace(Object message) { }
        public boolean isDebugEnabled() { return false; }
        public void debug(Object message) { }
        public boolean isInfoEnabled() { return false; }
        public void info(Object message) { }
        public boolean isWarnEnabled() { return false; }
        public void warn(Object message) { }
        public boolean isErrorEnabled() { return true; }
        public void error(Object message) {
          scriptErrors.add(String.valueOf(message));
        }
      });
    }

    public Window login(String login, String password) throws Exception {
      WebRequest request = new WebRequest(new java.net.URL("http://127.0.0.1:" + program.getPort() + "/rest/user/login?" + Browser.encode("login", login, "password", password)), HttpMethod.POST);
      Assert.assertEquals(200, client.getPage(request).getWebResponse().getStatusCode());
      return this;
    }

    public HtmlPage open(String path) throws Exception {
      page = client.getPage("http://127.0.0.1:" + program.getPort() + path);
      return settle();
    }

    // the page after its scripts ran their requests and timers of the next moment
    public HtmlPage settle() {
      // Waits for the background jobs that start within 200 ms.
      client.waitForBackgroundJavaScriptStartingBefore(200);
      // The page is read again because a click or submit may have loaded a new one.
      page = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
      return page;
    }

    public HtmlElement find(String selector) {
      DomElement found = page.querySelector(selector);
      Assert.assertNotNull("No " + selector + " on " + page.getUrl(), found);
      return (HtmlElement) found;
    }

    public HtmlPage click(String selector) throws Exception {
      find(selector).click();
      return settle();
    }

    public HtmlPage type(String selector, String text) throws Exception {
      HtmlElement field = find(selector);
      field.focus();
      field.type(text);
      return settle();
    }

    public HtmlPage press(String selector, int keyCode) throws Exception {
      find(selector).type(keyCode);
      return settle();
    }

    // the file the user picks in the chooser that a click opened (the page's file input)
    public HtmlPage chooseFile(String name, byte[] content) throws Exception {
      // A new temporary directory per call lets the file keep exactly the given name.
      java.io.File file = new java.io.File(java.nio.file.Files.createTempDirectory("upload").toFile(), name);
      java.nio.file.Files.write(file.toPath(), content);
      HtmlFileInput input = (HtmlFileInput) find("input[type=file]");
      input.setFiles(file);
      return settle();
    }

    public String text() {
      return page.asNormalizedText();
    }

    public void close() {
      // The client is closed first, so it is freed even when the assertion fails.
      client.close();
      Assert.assertEquals("Script errors", new ArrayList<String>(), scriptErrors);
    }
  }
}
