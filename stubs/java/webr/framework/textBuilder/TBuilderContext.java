// Stand-in for the webr page framework: the output buffer that generated templates write HTML into, with the stack
// of template components being rendered, named content blocks (the page's collected script) and, for streamed
// pages, a writer that flush() hands the output to.
package webr.framework.textBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;

public class TBuilderContext implements ITemplateComponentProvider {
  public static final String JAVASCRIPT_CONTENT = "__JAVASCRIPT_CONTENT__";
  private static final String INDENT = "  ";

  private final TemplateActionController action;
  private StringBuilder out = new StringBuilder();
  private final Deque<StringBuilder> savedBuffers = new ArrayDeque<StringBuilder>();
  private final Deque<StringBuilder> outerBuffers = new ArrayDeque<StringBuilder>();
  private final Deque<String> blockNames = new ArrayDeque<String>();
  private final Map<String, StringBuilder> contentBlocks = new LinkedHashMap<String, StringBuilder>();
  private final Deque<TemplateComponent> components = new ArrayDeque<TemplateComponent>();
  private final Set<String> scriptDependencies = new LinkedHashSet<String>();
  private int indent;
  private String currentTemplateName;
  private String currentLayoutName;
  private Writer streamWriter;

  public TBuilderContext(TemplateActionController action) {
    this.action = action;
  }

  public void setStreamWriter(Writer writer) {
    streamWriter = writer;
  }

  public void append(String text) {
    if (text != null) {
      out.append(text);
    }
  }

  public void append(Object value) {
    if (value != null) {
      out.append(value);
    }
  }

  public void appendIndent() {
    for (int i = 0; i < indent; i++) {
      out.append(INDENT);
    }
  }

  public void appendNewLine() {
    out.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    if (indent > 0) {
      indent--;
    }
  }

  public String checkId(String name, Object... params) {
    return ParameterUtil.getParameterString(name, params);
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public void popCurrentTemplateComponent() {
    components.pop();
  }

  public TemplateComponent getNonLayoutRootTemplateComponent() {
    if (action != null) {
      return action.getRootTemplateComponent(true);
    }
    TemplateComponent root = components.peekLast();
    return root instanceof LayoutComponent ? ((LayoutComponent) root).getNestedTemplateComponent() : root;
  }

  public TemplateComponent getOldChildTemplateComponent(String name) {
    TemplateComponent current = getCurrentTemplateComponent();
    return current == null ? null : current.takeOldChildTemplateComponent(name);
  }

  public void render(TextBuilder textBuilder, Map<String, Object> rootMap) {
    textBuilder.doGenerateText(rootMap, this);
  }

  public void saveBuffer() {
    savedBuffers.push(out);
    out = new StringBuilder();
  }

  public void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind) {
    String saved = out.toString();
    out = savedBuffers.pop();
    out.append(HtmlStringUtil.escape(saved, escapeKind));
  }

  public void startContentBlock(String name) {
    outerBuffers.push(out);
    blockNames.push(name);
    StringBuilder block = contentBlocks.get(name);
    if (block == null) {
      block = new StringBuilder();
      contentBlocks.put(name, block);
    }
    out = block;
    if (JAVASCRIPT_CONTENT.equals(name)) {
      // each piece of a page's script runs on its own: a failing piece does not stop the others
      out.append("try {\n");
    }
  }

  public void endContentBlock() {
    if (JAVASCRIPT_CONTENT.equals(blockNames.pop())) {
      out.append("\n} catch (e) {\n  Webr.error(e);\n}\n");
    }
    out = outerBuffers.pop();
  }

  public String getContentBlock(String name) {
    StringBuilder block = contentBlocks.get(name);
    return block == null ? "" : block.toString();
  }

  public void flush() {
    if (streamWriter == null || !savedBuffers.isEmpty() || !outerBuffers.isEmpty()) {
      return;
    }
    try {
      streamWriter.write(out.toString());
      streamWriter.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    out.setLength(0);
  }

  public String getContent() {
    return out.toString();
  }

  /**
   * Where the output is now, for reset(mark) to go back to: a part that is not rendered after all leaves nothing.
   */
  public Mark mark() {
    return new Mark();
  }

  public void reset(Mark mark) {
    while (savedBuffers.size() > mark.savedBuffers) {
      savedBuffers.pop();
    }
    while (outerBuffers.size() > mark.outerBuffers) {
      outerBuffers.pop();
      blockNames.pop();
    }
    while (components.size() > mark.components) {
      components.pop();
    }
    out = mark.out;
    // what a streamed page has flushed meanwhile stays written
    out.setLength(Math.min(mark.length, out.length()));
    for (Iterator<Map.Entry<String, StringBuilder>> blocks = contentBlocks.entrySet().iterator(); blocks.hasNext(); ) {
      Map.Entry<String, StringBuilder> block = blocks.next();
      if (mark.blocks.containsKey(block.getKey())) {
        block.getValue().setLength(mark.blocks.get(block.getKey()));
      } else {
        blocks.remove();
      }
    }
    indent = mark.indent;
  }

  public void addScriptDependency(String scriptPath) {
    scriptDependencies.add(scriptPath);
  }

  public Set<String> getScriptDependencies() {
    return scriptDependencies;
  }

  public void setCurrentTemplateName(String name) {
    currentTemplateName = name;
  }

  public void setCurrentLayoutName(String name) {
    currentLayoutName = name;
  }

  public final class Mark {
    private final StringBuilder out = TBuilderContext.this.out;
    private final int length = out.length();
    private final int savedBuffers = TBuilderContext.this.savedBuffers.size();
    private final int outerBuffers = TBuilderContext.this.outerBuffers.size();
    private final int components = TBuilderContext.this.components.size();
    private final int indent = TBuilderContext.this.indent;
    private final Map<String, Integer> blocks = new HashMap<String, Integer>();

    private Mark() {
      for (Map.Entry<String, StringBuilder> block : contentBlocks.entrySet()) {
        blocks.put(block.getKey(), block.getValue().length());
      }
    }
  }
}
