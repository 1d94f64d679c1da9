// Stand-in for the maker's public issue tracker (its REST: sign in, report an issue), which gets the crash reports
// of the error page (TrackerBugReporter; setting jetbrains.youtrack.bugReportUrl). Serves on 127.0.0.1.
package jetbrains.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /rest/user/login?login=&password= answers &lt;login&gt;ok&lt;/login&gt; and a session cookie;
 * POST /rest/issue?project=&summary=&description=... by a signed-in client (the cookie) adds the issue &lt;project&gt;-&lt;n&gt;
 * and answers 201 with &lt;issue id="..."/&gt;, else 401; other requests 404. Run it alone with
 * java jetbrains.tracker.VendorTracker &lt;port&gt;.
 */
public class VendorTracker {
  private static final String SESSION = "JSESSIONID=tracker";

  private final HttpServer server;
  private final List<Map<String, String>> issues = Collections.synchronizedList(new ArrayList<Map<String, String>>());

  private VendorTracker(HttpServer server) {
    this.server = server;
  }

  public static VendorTracker start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    final VendorTracker tracker = new VendorTracker(server);
    server.createContext("/", tracker::handle);
    server.start();
    return tracker;
  }

  public static void main(String[] args) throws IOException {
    VendorTracker tracker = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("Tracker at " + tracker.getUrl());
  }

  /**
   * The address to give as the setting jetbrains.youtrack.bugReportUrl.
   */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /**
   * The parameters of the issues reported so far.
   */
  public List<Map<String, String>> getIssues() {
    return new ArrayList<Map<String, String>>(issues);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
    if (!"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 404, "<error>Not found</error>");
    } else if ("/rest/user/login".equals(path)) {
      exchange.getResponseHeaders().add("Set-Cookie", SESSION + "; Path=/");
      answer(exchange, parameters.containsKey("login") ? 200 : 403, parameters.containsKey("login") ? "<login>ok</login>" : "<error>Incorrect login or password.</error>");
    } else if ("/rest/issue".equals(path)) {
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !(cookie.contains(SESSION))) {
        answer(exchange, 401, "<error>Unauthorized</error>");
        return;
      }
      String id;
      synchronized (issues) {
        issues.add(parameters);
        id = parameters.get("project") + "-" + issues.size();
      }
      answer(exchange, 201, "<issue id=\"" + id + "\"/>");
    } else {
      answer(exchange, 404, "<error>Not found</error>");
    }
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return result;
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/xml;charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
