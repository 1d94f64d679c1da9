/*
 * Renders one comment's body as a single-cell table whose content is either an editing child
 * (EditCommentContent, ref "ecc") or a read-only child (CommentContent, ref "cc"), chosen by the
 * "edit" template parameter. onEnter fills in the boolean parameters so the later unboxing casts
 * have a value to read. renderTemplate writes the markup and builds the chosen child, while
 * doBuildComponentTree builds the same child without writing any output. toggleEdit flips "edit",
 * reports the new mode through the "toggleEditMode" callback and calls update, which queues a
 * refresh of this component and a script call to the client.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads and writes the shared template parameter map: "comment", "edit", "printView",
 * "allowRegularUiUpdate", the callbacks "attachmentUpdated", "attachmentDeleted" and
 * "toggleEditMode", and the list "change".
 */
public class CommentText_HtmlTemplateComponent extends TemplateComponent {

  public CommentText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentText_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentText_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or name, the component falls back to the template name "CommentText".
   */
  public CommentText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentText", templateParameters);
  }

  public CommentText_HtmlTemplateComponent() {
    super(null, null, "CommentText");
  }

  /**
   * Each default is written only when the key maps to null, so a caller's explicit true is kept.
   * The (Boolean) casts in renderTemplate, doBuildComponentTree and toggleEdit unbox these values,
   * and a null would throw NullPointerException.
   */
  @Override
  protected void onEnter() {
    if(this.getTemplateParameters().get("edit") == null) {
      this.getTemplateParameters().put("edit", false);
    }
    if(this.getTemplateParameters().get("printView") == null) {
      this.getTemplateParameters().put("printView", false);
    }
    if(this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" key, the labeled input name of "commentText" and the
    // comment entity. The same arguments are passed to checkId further down when the id attribute
    // is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentText"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
    // The refresh id must be set before tryRenderHidden, which receives the same id and may end
    // rendering early.
    this.setRefreshElementId(id);
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentText"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the comment entity turned into a string by the "typeConvertManager" bean and
    // HTML-escaped, so the client can tell which comment this table belongs to.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentText"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each render builds exactly one child. With edit true the "ecc" child is built and gets only
    // the comment and allowRegularUiUpdate; with edit false the "cc" child gets the comment, show
    // and the three pass-through values.
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      final Map<String, Object> childTemplateParameters10 = TemplateComponent.newParamsMap();
      childTemplateParameters10.put("comment", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
      childTemplateParameters10.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent childTemplateComponent10;
      final TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent8 != null) {
        final String childTemplateName10 = "ecc";
        // A child left from the previous build under the same name is reused and only its
        // parameters are replaced, so its state survives a re-render. A new component is created
        // only when none exists.
        childTemplateComponent10 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName10);
        if(childTemplateComponent10 == null) {
          childTemplateComponent10 = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName10, childTemplateParameters10);
        } else {
          childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
        }
      } else {
        // With no current component there is no parent to attach to, so the child is created with
        // a null controller, parent and name.
        childTemplateComponent10 = new EditCommentContent_HtmlTemplateComponent(null, null, null, childTemplateParameters10);
      }
      childTemplateComponent10.setRefName("ecc");
      final TemplateComponent currentParentComponent8 = builderContext.getCurrentTemplateComponent();
      if(currentParentComponent8 != null) {
        // The child is registered under its template name. That lets the next render or tree build
        // find it again through getOldChildTemplateComponent.
        currentParentComponent8.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
    } else {
      final Map<String, Object> childTemplateParameters11 = TemplateComponent.newParamsMap();
      childTemplateParameters11.put("comment", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
      // show is the negation of printView. For example, printView false gives show true, and
      // printView true hides the content in the child.
      childTemplateParameters11.put("show", !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
      // The callbacks and the change list are cast and passed through unchanged. If the parent
      // never supplied them, the child receives null.
      childTemplateParameters11.put("attachmentUpdated", ((_FunctionTypes._void_P1_E0<? super Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
      childTemplateParameters11.put("change", ((List)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));
      childTemplateParameters11.put("attachmentDeleted", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted")));
      TemplateComponent childTemplateComponent11;
      final TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent9 != null) {
        final String childTemplateName11 = "cc";
        childTemplateComponent11 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName11);
        if(childTemplateComponent11 == null) {
          childTemplateComponent11 = new CommentContent_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName11, childTemplateParameters11);
        } else {
          childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
        }
      } else {
        childTemplateComponent11 = new CommentContent_HtmlTemplateComponent(null, null, null, childTemplateParameters11);
      }
      childTemplateComponent11.setRefName("cc");
      final TemplateComponent currentParentComponent9 = builderContext.getCurrentTemplateComponent();
      if(currentParentComponent9 != null) {
        currentParentComponent9.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
    }
    // The three decreaseIndent calls match the three increaseIndent calls above, closing td, tr
    // and table in reverse order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Repeats renderTemplate's child selection and parameters without producing HTML. Both methods
   * must stay in step so the same "ecc" or "cc" child exists either way. Here the child is
   * registered inside the non-null branch, no ref name is set, and the detached fallback uses the
   * parameters-only constructor.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")) {
      final Map<String, Object> childTemplateParameters16 = TemplateComponent.newParamsMap();
      childTemplateParameters16.put("comment", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
      childTemplateParameters16.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent childTemplateComponent16;
      final TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent11 != null) {
        final String childTemplateName16 = "ecc";
        childTemplateComponent16 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName16);
        if(childTemplateComponent16 != null) {
          childTemplateComponent16.setTemplateParameters(childTemplateParameters16);
        } else {
          childTemplateComponent16 = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent11, childTemplateName16, childTemplateParameters16);
        }
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent16.getTemplateName(), childTemplateComponent16);
      } else {
        childTemplateComponent16 = new EditCommentContent_HtmlTemplateComponent(childTemplateParameters16);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent16, builderContext);
    } else {
      final Map<String, Object> childTemplateParameters17 = TemplateComponent.newParamsMap();
      childTemplateParameters17.put("comment", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
      childTemplateParameters17.put("show", !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")));
      childTemplateParameters17.put("attachmentUpdated", ((_FunctionTypes._void_P1_E0<? super Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
      childTemplateParameters17.put("change", ((List)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));
      childTemplateParameters17.put("attachmentDeleted", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted")));
      TemplateComponent childTemplateComponent17;
      final TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent12 != null) {
        final String childTemplateName17 = "cc";
        childTemplateComponent17 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName17);
        if(childTemplateComponent17 != null) {
          childTemplateComponent17.setTemplateParameters(childTemplateParameters17);
        } else {
          childTemplateComponent17 = new CommentContent_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName17, childTemplateParameters17);
        }
        currentTemplateComponent12.addChildTemplateComponent(childTemplateComponent17.getTemplateName(), childTemplateComponent17);
      } else {
        childTemplateComponent17 = new CommentContent_HtmlTemplateComponent(childTemplateParameters17);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent17, builderContext);
    }
  }

  /**
   * Needs "toggleEditMode" to be set; a null callback throws NullPointerException after "edit" has
   * already been flipped. For example, edit false becomes true, the callback receives true, and
   * update then sends a refresh that renders the "ecc" child.
   */
  public void toggleEdit() {
    this.getTemplateParameters().put("edit", !((Boolean)this.getTemplateParameters().get("edit")));
    ((_FunctionTypes._void_P1_E0<? super Boolean>)this.getTemplateParameters().get("toggleEditMode")).invoke(((Boolean)this.getTemplateParameters().get("edit")));
    this.update();
  }

  /**
   * Queues two responses in order: first a refresh of this component's element, then a script
   * evaluated on the client.
   */
  public void update() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

    // The closure writes the script text into a fresh builder. ContentBuilder.toString turns that
    // into the string sent as the eval response.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("commonController.commentsRefreshed(");
        // Boolean.toString writes the literal true or false, giving for example
        // commonController.commentsRefreshed(true); after switching to edit mode.
        builderContext.append(Boolean.toString((Boolean)CommentText_HtmlTemplateComponent.this.getTemplateParameters().get("edit")));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
