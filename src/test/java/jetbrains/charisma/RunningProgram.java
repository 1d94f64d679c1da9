package jetbrains.charisma;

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

import org.junit.BeforeClass;

/**
 * The program, started once for all tests on a free port, and a browser to call it over HTTP.
 */
public abstract class RunningProgram {
  public static final String ROOT_PASSWORD = "secret";
  protected static YouTrackStartup program;

  @BeforeClass
  public static synchronized void startProgram() throws Exception {
    if (program == null) {
      System.setProperty("jetbrains.youtrack.overrideRootPassword", ROOT_PASSWORD);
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
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public Answer get(String path) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    public Answer delete(String path) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).DELETE());
    }

    // name, value, name, value...: sent as a form
    public Answer post(String path, String... form) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(encode(form))));
    }

    public Answer send(String method, String path, String contentType, String body) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body)));
    }

    public Answer send(HttpRequest.Builder request) throws Exception {
      return new Answer(client.send(request.build(), HttpResponse.BodyHandlers.ofString()));
    }

    // a page of the page framework as the browser loads it (it must answer 200)
    public Page open(String path) throws Exception {
      Answer answer = get(path);
      if (answer.status != 200) {
        throw new AssertionError("GET " + path + " answered " + answer.status + " " + answer.header("Location"));
      }
      return new Page(this, answer.body);
    }

    public Browser login(String login, String password) throws Exception {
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
      for (int i = 0; i + 1 < form.length; i += 2) {
        result.append(result.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
      }
      return result.toString();
    }
  }

  // An opened page: its HTML, its window id and the events it registered, posted as its script does
  public static class Page {
    private final Browser browser;
    public final String body;

    Page(Browser browser, String body) {
      this.browser = browser;
      this.body = body;
    }

    private String find(String regex) {
      Matcher matcher = Pattern.compile(regex).matcher(body);
      if (!(matcher.find())) {
        throw new AssertionError("No " + regex + " in " + body);
      }
      return matcher.group(1);
    }

    public String windowId() {
      return find("Webr\\.init\\(\"([^\"]+)\"");
    }

    // posts the registered event whose name ends with eventName (e.g. ":methodCall_login", "-reapply:click"), with
    // the form's name, value... (inputs by name, __param__x of a method call, p0.. of the clicked element)
    public Answer event(String eventName, String... form) throws Exception {
      List<String> found = new ArrayList<String>();
      for (String name : find("Webr\\.cmd\\.register\\(\"([^\"]*)\"\\)").split("\\\\n")) {
        if (name.endsWith(eventName)) {
          found.add(name);
        }
      }
      if (found.size() != 1) {
        throw new AssertionError("Events ending with " + eventName + ": " + found);
      }
      List<String> fields = new ArrayList<String>(Arrays.asList("__window", windowId(), "__event", found.get(0)));
      fields.addAll(Arrays.asList(form));
      return browser.post("/_events", fields.toArray(new String[0]));
    }
  }
}
