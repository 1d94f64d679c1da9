/*
 * Adapts wiki text handling to this application. clean strips carriage returns from the source
 * text. createProcessor and createRemoveMarkupProcessor pass the cleaned text to either the
 * markup-rendering processor or the markup-removing processor. getHelp lazily builds one shared
 * list of syntax help entries. Each entry pairs a supplier of a localized caption with a supplier
 * of sample markup; both are closures over beans looked up by name through ServiceLocator, so they
 * read the localizer, permissions and stored data when invoked rather than when the list is built.
 * Instances come from getInstance, which keeps one shared object.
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permissions;

public class IssueLinkProcessor implements WikiProcessor {
  /**
   * Help entries shared by every instance; getHelp fills the list once and then returns it as is.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Set only after all entries are added, so the outer check in getHelp skips the lock once the
   * list is complete.
   */
  private static boolean HELP_READY;
  /**
   * Shared object created on the first call of getInstance.
   */
  private static IssueLinkProcessor INSTANCE;

  /**
   * Private, so instances come only from getInstance.
   */
  private IssueLinkProcessor() {
  }

  /**
   * Removes every carriage return in two passes: the first counts the characters to keep so the
   * array is sized exactly, and the second copies them in order. For example, "a\r\nb" gives a
   * count of 3 and returns "a\nb". Null returns null, and an empty string returns an empty string.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r' ? 0 : 1);
    }
    char[] ar = new char[s];
    // s is reused as the write position after serving as the count.
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        ar[s++] = arg.charAt(i);
      }
    }
    return new String(ar);
  }

  /**
   * The text is cleaned first so CRLF line ends reach the markup processor as plain newlines, and
   * the rendered output is set to be wrapped in a div.
   */
  public IWikiProcessor createProcessor(String s) {
    IssueLinkProcessorMarkup result = IssueLinkProcessorMarkup.create(clean(s));
    result.setWrapWithDiv(true);
    return result;
  }

  /**
   * Same cleaning as createProcessor, but yields the processor that removes markup; no div
   * wrapping is set here.
   */
  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    IssueLinkProcessorRemoveMarkup result = IssueLinkProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  /**
   * Double-checked initialization: the first caller builds the list under the lock, and later
   * callers see HELP_READY and return the same list. Entries are appended in the order written
   * below, so the list follows that order.
   */
  public List<WikiBlockHelp> getHelp() {
    if (!HELP_READY) {
      synchronized (this) {
        if (!HELP_READY) {
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          // Issue link sample: takes the first issue that the permissions bean lets the current
          // user see among all issues and writes its id. The same query runs twice, once to get
          // the persistent class instance and once to get the entity passed to getId.
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue_");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat(((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.queryGetAll("Issue"))), "Issue")).getId(QueryOperations.getFirst(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.queryGetAll("Issue")))));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue_attachment");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Each sample goes through concat; with a single argument it comes back unchanged.
              return concat("[file:attachment.png]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Draw_picture");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Image sample: keeps only the part of the logo URL after its last slash and wraps
              // it in exclamation marks, so a URL ending in "/img/logo.png" gives "!logo.png!". A
              // URL without a slash is kept whole, since lastIndexOf returns -1 and the substring
              // then starts at 0.
              return concat("!" + ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData"))).substring(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData"))).lastIndexOf('/') + 1) + "!");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.User_login");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // User mention sample: an at sign before a login.
              return concat("@root");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Color sample with one named color and one hex color. Each span is opened with its
              // color and closed by a bare {color}, and the two are joined by the localized word
              // for "and".
              return concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Header captions pass the level number as a message argument. The samples use that
              // many equals signs on each side and end with CRLF, so level 4 reads ====sample====.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header", 4);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("====" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header_sample", 4) + "====\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header", 3);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("===" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header_sample", 3) + "===\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header", 2);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("==" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header_sample", 2) + "==\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header", 1);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("=" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header_sample", 1) + "=\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Five quotes give bold italic, three give bold and two give italic; the samples
              // below follow that count.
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
              return concat("--" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.deleted") + "--");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Line_break");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The three parts become separate lines through concat, so the sample reads as the
              // first line, a dash rule, then the second line.
              return concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.first_line"), "-----", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.second_line"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Adds_text_on_mouseover");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Mouseover sample: the visible text and the hover text are separated by a bar
              // inside double tildes.
              return concat("~~" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text") + "|" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text_on_mouseover") + "~~");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return concat("+" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline_sample") + "+");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Single asterisks are a second bold form, listed apart from the triple-quote one.
              return concat("*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a_sample") + "*");
            }
          }, true));
          // Set last, after every entry is in HELP, so no caller that passes the outer check gets
          // a partial list.
          HELP_READY = true;
        }
      }
    }
    // Returns the shared list itself, so every caller sees the same entries.
    return HELP;
  }

  /**
   * Lazily creates the single shared instance on first use and returns it afterwards.
   */
  public static IssueLinkProcessor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new IssueLinkProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the parts with a newline between each pair and none at the end: concat("a", "b", "c")
   * gives "a\nb\nc", a single part is returned as is, and no parts give an empty string.
   */
  private static String concat(String... strings) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      if (i < strings.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
