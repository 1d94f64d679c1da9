/*
 * Provides the wiki-processing entry points. Input text first has its carriage returns stripped by
 * clean, then goes either to a markup-rendering processor (with div wrapping switched on) or to a
 * markup-removing processor. getHelp builds a shared list of help entries on its first call. Each
 * entry pairs a caption supplier with a markup-sample supplier. Samples are joined line by line
 * through concat, and several read live data from ServiceLocator beans when invoked, not when the
 * list is built. The constructor is private, so the single instance comes from getInstance.
 */
package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiBlockHelp;
import jetbrains.mps.webr.wiki.processor.runtime.WikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permissions;

/**
 * Implements WikiProcessor. The help list and its ready flag are static and shared; instances hold
 * no state of their own.
 */
public class CharismaWikiProcessor implements WikiProcessor {
  /**
   * Help entries in display order. It is null until the first getHelp call fills it, and that same
   * list object is then returned to every caller.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Set true only after every entry has been appended, so the unlocked first check in getHelp
   * skips the lock once the list is complete. Nothing resets it.
   */
  private static boolean HELP_READY;
  /**
   * Created on the first getInstance call and returned on every later call.
   */
  private static CharismaWikiProcessor INSTANCE;

  /**
   * Private, so code outside this class obtains the processor only through getInstance.
   */
  private CharismaWikiProcessor() {
  }

  // Strips all carriage return characters
  public String clean(String arg) {
    // Null is returned as null rather than throwing, so both factory methods forward a null
    // argument unchanged to their create calls.
    if (arg == null) {
      return null;
    }
    // The first pass counts the characters that will survive, so the output array can be sized
    // exactly. For "a\r\nb" (length 4) s ends at 3.
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r' ? 0 : 1);
    }
    char[] ar = new char[s];
    // s is reused as the write index for the second pass. When that pass ends, s again equals the
    // array length.
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        ar[s++] = arg.charAt(i);
      }
    }
    // For "a\r\nb" the array holds 'a', '\n', 'b', giving "a\nb". A lone '\r' used as a line
    // ending disappears completely and is not turned into '\n'.
    return new String(ar);
  }

  @Override
  public IWikiProcessor createProcessor(String s) {
    CharismaWikiProcessorMarkup result = CharismaWikiProcessorMarkup.create(clean(s));
    result.setWrapWithDiv(true);
    return result;
  }

  /**
   * Cleans the input the same way as createProcessor but builds the markup-removing processor.
   * setWrapWithDiv is not called on it here.
   */
  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    CharismaWikiProcessorRemoveMarkup result = CharismaWikiProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  /**
   * Each WikiBlockHelp receives two suppliers and a boolean. Only the code-block entry passes
   * false; every other entry passes true.
   */
  @Override
  public List<WikiBlockHelp> getHelp() {
    if (!(HELP_READY)) {
      synchronized (this) {
        // The second check inside the lock means a thread that waited while another built the list
        // does not append all entries a second time.
        if (!(HELP_READY)) {
          // Entries are appended below in exactly the order callers will see them.
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          // The suppliers are stored, not called, so localized text and bean lookups are resolved
          // each time the help is rendered. This lets the text follow the Localizer's current
          // messages.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Reply_quotation");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The quoting message receives ">", "\n>" and "\n" as its three arguments. The reply
              // text and a {quote} block are then appended. concat gets one pre-joined string
              // here, so it adds no newlines of its own.
              return concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.{0}Text_to{1}reply_on{2}", ">", "\n>", "\n") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Your_reply") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.{0}More_text_to_quote{1}", "\n\n{quote}", "{quote}"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Monospace_text");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Monospace shown with the {monospace} tag pair around a localized word.
              return concat("{monospace}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.test") + "{monospace}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Monospace_text2");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The same monospace effect, shown with the double-brace shorthand.
              return concat("{{" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.text") + "}}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Text_without_wiki_formatting");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The bold and link markup sits inside {noformat}, so the sample shows that this
              // markup is printed literally rather than rendered.
              return concat("{noformat}*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.link") + "* [http://www.ya.ru]{noformat}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Collapsible_block");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A {cut} block whose opening tag carries the localized head text, followed by the
              // localized inner text and a closing {cut}.
              return concat("{cut " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Head_of_block") + "} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Quoting.Internal_block") + "{cut}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HtmlText.HtmlTextCaller");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The HTML sample body comes from WikiUtil.getSampleHtml and is framed by {html}
              // tags on their own lines.
              return concat(("{html}" + "\n") + WikiUtil.getSampleHtml() + "\n" + "{html}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HighlightCaller.Code_markup_with_parameters");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The opening {code:...} tag carries the language and title as '|'-separated
              // parameters. No newline follows it, so the first code line sits on the tag's line.
              return concat(("{code:lang=scala|title=Code}" + "object HelloWorld {\n" + "  def main(args: Array[String]) {\n" + "    println(\"Hello, world!\")\n" + "  }\n" + "}" + "{code}"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // This caption comes from WikiUtil instead of the Localizer.
              return WikiUtil.getCodeHelpText();
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // One sample shows three block forms separated by blank lines: a {code lang=...}
              // block, a backtick fence with a language name, and a bare backtick fence.
              return concat(("{code lang=hs}" + "\n") + "-- Point-free style" + "\n" + "fib :: Integer -> Integer" + "\n" + "fib = (fibs !!)" + "\n" + "       where fibs = 0 : scanl (+) 1 fibs" + "\n" + " " + "\n" + "-- Explicit" + "\n" + "fib :: Integer -> Integer" + "\n" + "fib n = fibs !! n" + "\n" + "        where fibs = 0 : scanl (+) 1 fibs" + "\n" + "{code}" + "\n" + "\n" + "```css" + "\n" + ".wikicode {" + "\n" + "  background-color: #f9f9f9;" + "\n" + "  border: 1px dashed  #2f6fab;" + "\n" + "  color: black;" + "\n" + "  line-height: 140%;" + "\n" + "  padding: 5px 10px;" + "\n" + "  overflow-x: auto;" + "\n" + "}" + "\n" + "```" + "\n" + "\n" + "```" + "\n" + "input.translate(string.maketrans(\"ATGC\", \"TACG\"))[::-1]" + "\n" + "```");
            }
          }, false));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HighlightCaller.Inline-code_highlighter");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Two lines show inline code with single and with double backticks around the same
              // fragment.
              return concat(("`char[] buffer = new char[256];`" + "\n") + "``char[] buffer = new char[256];``");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A colour keyword and a #RRGGBB value, each in its own {color} pair, joined by a
              // localized word.
              return concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Table.Tables");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The header row uses double bars and the data row single bars. The rows are joined
              // inside the string, not by concat.
              return concat("||a||b||" + "\n" + "|a|b|");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // This caption is a fixed string and is not localized.
              return "Exception";
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The sample is whatever stack trace text WikiUtil.getSampleStackTrace returns,
              // passed through concat unchanged.
              return concat(WikiUtil.getSampleStackTrace());
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.Lists");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // concat receives eleven separate strings, so each becomes its own line. A leading
              // "*" gives bullets and "#" numbered items, while combined prefixes such as "*#" and
              // "*#-" nest one list inside another.
              return concat("* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.first"), "* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second"), "* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.third"), "# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.first1"), "# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second1"), "# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.third1"), "* " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.first2"), "*# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second2"), "*#- " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second3") + " I", "*#- " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.second4") + " II", "*# " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Lists.third2"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.External_link_with_alias");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The alias follows the URL, separated by a space inside the brackets.
              return concat("[http://company.example Sample Company]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.External_link_with_alias_");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The reverse order: alias first, then '|', then the URL.
              return concat("[Sample Company|http://company.example]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.External_link");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Three lines show the same link bare, in square brackets and in angle brackets.
              return concat("http://company.example", "[http://company.example]", "<http://company.example>");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Links.Email_address");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // An e-mail address written inside angle brackets.
              return concat("<no_reply@company.example>");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The header level is passed as a message argument, and the sample uses as many '='
              // as the level, here 4. The trailing "\r\n" would lose its '\r' if the sample text
              // were passed through createProcessor, because clean strips it.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header", 4);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("====" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header_sample", 4) + "====" + "\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Level 3: three '=' on each side.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header", 3);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("===" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header_sample", 3) + "===" + "\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Level 2: two '=' on each side.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header", 2);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("==" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header_sample", 2) + "==" + "\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Level 1: one '=' on each side. The header entries run from level 4 down to 1.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header", 1);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("=" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header_sample", 1) + "=" + "\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Five single quotes give bold italic. The next two entries use three for bold and
              // two for italic.
              return concat("'''''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic_sample") + "'''''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("'''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_sample") + "'''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic_sample") + "''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Strike");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Strikethrough is written as double dashes around the word.
              return concat("--" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.deleted") + "--");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Line_break");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Three lines, with "-----" alone on the middle line between the two localized
              // lines.
              return concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.first_line"), "-----", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.second_line"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Adds_text_on_mouseover");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The visible text and the mouseover text are separated by '|' inside a "~~" pair.
              return concat("~~" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text") + "|" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text_on_mouseover") + "~~");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Underline uses a single '+' on each side.
              return concat("+" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline_sample") + "+");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Single asterisks give the second bold form, unlike the triple-quote bold above.
              return concat("*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a_sample") + "*");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue_");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Computed live on each call. The current user comes from the currentUser bean,
              // permissions.apply filters all Issue entities for that user, the first is taken,
              // and its id is read through the IssueImpl wrapper. The query and filter run twice:
              // once to get the wrapper and once as the argument to getId.
              return concat(((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.queryGetAll("Issue"))), "Issue")).getId(QueryOperations.getFirst(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.queryGetAll("Issue")))));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue_attachment");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A fixed attachment file name in the file: link form.
              return concat("[file:attachment.png]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Draw_picture");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The logo URL from the applicationMetaData bean is cut to the text after its last
              // '/'. For example, ".../img/logo.png" gives "!logo.png!". With no '/', lastIndexOf
              // returns -1 and the whole URL is kept. The URL is read twice, once for the search
              // and once for the substring.
              return concat("!" + ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData"))).substring(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData"))).lastIndexOf('/') + 1) + "!");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.User_login");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A user mention written as '@' followed by a login.
              return concat("@root");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("QueryLink.Link_to_query");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // A query link whose search text follows "query:" inside brackets.
              return concat("[query:for: me #unresolved]");
            }
          }, true));
          // Set only after the final entry is added, so a reader who sees true also sees the
          // complete list.
          HELP_READY = true;
        }
      }
    }
    // The same list object is returned on every call, so any change a caller makes to it is seen
    // by all later callers.
    return HELP;
  }

  /**
   * Builds the instance on the first call and returns it afterwards. The null check and assignment
   * run without a lock.
   */
  public static CharismaWikiProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CharismaWikiProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins its arguments with '\n' between them and none after the last. concat("a","b","c") gives
   * "a\nb\nc", a single argument comes back unchanged, and no arguments give "".
   */
  private static String concat(String... strings) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      // Comparing against length - 1 stops a newline from being added after the final piece.
      if (i < strings.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
