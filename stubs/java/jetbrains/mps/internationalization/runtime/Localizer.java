// Stand-in for the MPS internationalization runtime (bean "localizer"): the text of a message is carried in its key
// ("AccessDenied.You_have_no_permissions" renders "You have no permissions": the part after the first dot, a
// trailing disambiguating number dropped, underscores as spaces). Placeholders {name} take the arguments in order
// ({0}, {1} by index); a Boolean followed by a template closure renders the closure only when true; a placeholder
// whose name says "for_plural" takes its argument and renders nothing; a closure argument renders its template
// content; a TBuilderContext argument is the context closures render in, not a value.
package jetbrains.mps.internationalization.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  public Locale getLocale() {
    return LocaleUtil.DEFAULT_LOCALE;
  }

  public String localizedMsg(String key, Object... arguments) {
    TBuilderContext context = null;
    for (Object argument : arguments) {
      if (argument instanceof TBuilderContext) {
        context = (TBuilderContext) argument;
      }
    }
    StringBuilder result = new StringBuilder();
    format(key, arguments, result, null, context);
    return result.toString();
  }

  public void localizedMsgForTemplateContent(String key, TBuilderContext builderContext, Object... arguments) {
    StringBuilder text = new StringBuilder();
    format(key, arguments, text, builderContext, builderContext);
    builderContext.append(text.toString());
  }

  /**
   * Writes the text of the key into out; closures are rendered into target when given (after what is in out so far
   * has been written there), otherwise into a string in the component context of closureContext.
   */
  private void format(String key, Object[] arguments, StringBuilder out, TBuilderContext target, TBuilderContext closureContext) {
    List<Object> values = new ArrayList<Object>();
    for (Object argument : arguments) {
      if (!(argument instanceof TBuilderContext)) {
        values.add(argument);
      }
    }
    String text = getText(key);
    int next = 0;
    int position = 0;
    while (position < text.length()) {
      int open = text.indexOf('{', position);
      int close = open < 0 ? -1 : text.indexOf('}', open);
      if (close < 0) {
        out.append(text.substring(position).replace('_', ' '));
        break;
      }
      out.append(text, position, open);
      replaceUnderscores(out, out.length() - (open - position));
      String name = text.substring(open + 1, close);
      position = close + 1;
      if (name.matches("\\d+")) {
        int index = Integer.parseInt(name);
        if (index < values.size()) {
          write(values.get(index), out, target, closureContext);
          next = Math.max(next, index + 1);
        }
      } else if (next >= values.size()) {
        out.append(name.replace('_', ' '));
      } else {
        Object value = values.get(next++);
        if (name.contains("for_plural")) {
          continue;
        }
        if (value instanceof Boolean && next < values.size() && values.get(next) instanceof _FunctionTypes._void_P1_E0) {
          Object closure = values.get(next++);
          if ((Boolean) value) {
            write(closure, out, target, closureContext);
          }
        } else {
          write(value, out, target, closureContext);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void write(Object value, StringBuilder out, TBuilderContext target, TBuilderContext closureContext) {
    if (value instanceof _FunctionTypes._void_P1_E0) {
      _FunctionTypes._void_P1_E0<TBuilderContext> closure = (_FunctionTypes._void_P1_E0<TBuilderContext>) value;
      if (target != null) {
        target.append(out.toString());
        out.setLength(0);
        closure.invoke(target);
      } else {
        out.append(ContentBuilder.toString(closure, false, closureContext == null ? null : closureContext.getCurrentTemplateComponent()));
      }
    } else if (value != null) {
      out.append(value);
    }
  }

  private static void replaceUnderscores(StringBuilder out, int from) {
    for (int i = Math.max(from, 0); i < out.length(); i++) {
      if (out.charAt(i) == '_') {
        out.setCharAt(i, ' ');
      }
    }
  }

  // the text follows the key's last dot outside braces: "youtrack.permission.create_issue" is "create issue"
  private static String getText(String key) {
    int start = 0;
    int depth = 0;
    for (int i = 0; i < key.length(); i++) {
      char c = key.charAt(i);
      depth += (c == '{' ? 1 : (c == '}' ? -1 : 0));
      if (c == '.' && depth == 0) {
        start = i + 1;
      }
    }
    String text = key.substring(start);
    // "Login.Password_1", "CommentsTitle.Comments_{count}2": the number only tells keys of the same text apart
    if (text.matches(".*[A-Za-z}]_?\\d+")) {
      text = text.replaceFirst("_?\\d+$", "");
    }
    return text;
  }
}
