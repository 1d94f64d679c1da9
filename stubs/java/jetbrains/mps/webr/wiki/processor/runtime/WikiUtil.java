// Stand-in for the webr wiki processor runtime: fixed samples used in the markup help.
package jetbrains.mps.webr.wiki.processor.runtime;

public class WikiUtil {
  private WikiUtil() {
  }

  public static String getCodeHelpText() {
    return "Code block with a language: {code lang=...}...{code} or ```lang ... ```";
  }

  public static String getSampleHtml() {
    return "<div style=\"color: #2f6fab;\"><b>HTML</b> <i>markup</i> as is</div>";
  }

  public static String[] getSampleStackTrace() {
    return new String[]{"java.lang.IllegalStateException: Sample failure", "\tat com.example.Sample.run(Sample.java:12)", "\tat com.example.Sample.main(Sample.java:5)", "Caused by: java.lang.NullPointerException", "\tat com.example.Sample.load(Sample.java:20)", "\t... 2 more"};
  }
}
