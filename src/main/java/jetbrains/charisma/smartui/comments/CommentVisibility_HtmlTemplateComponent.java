/*
 * Renders a div describing who may see a comment. The div's title always holds the full visibility
 * text built from the comment's "permittedGroup" and "permittedUser" associations. A "limited"
 * marker and the shorter "visible to:" text are added only when the comment's persistent class
 * reports it as secured. The element id is derived from the comment, so each comment's block can
 * be refreshed on its own.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.VisibilityGroupsProvider;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentVisibility_HtmlTemplateComponent extends TemplateComponent {

  public CommentVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentVisibility", templateParameters);
  }

  public CommentVisibility_HtmlTemplateComponent() {
    super(null, null, "CommentVisibility");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is built from the "commentVisibility" key and the comment entity. checkId below
    // receives the same arguments for the written id attribute.
    final String id = ParameterUtil.getParameterString("commentVisibility", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")));
    this.setRefreshElementId(id);
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // The tooltip uses getFullVisibilityPresentation, while the visible text further down uses
    // getVisibilityPresentation; both read the same two to-many associations. The result is
    // HTML-escaped before being placed in the attribute.
    builderContext.append(HtmlStringUtil.html(VisibilityGroupsProvider.getFullVisibilityPresentation(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedGroup"), AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedUser"))));
    builderContext.append("\"");
    builderContext.append(" class=\"commentVisibility\"");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("commentVisibility", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The comment entity is wrapped as its "BaseComment" persistent class instance, and isSecured
    // is asked about that same entity. When it returns false, the div is written with no content.
    if(((BaseCommentImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "BaseComment")).isSecured(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
      builderContext.appendIndent();
      // An empty span carrying the "limited" class, placed ahead of the text.
      builderContext.append("<span class=\"limited\">");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("visible to: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Escaped text naming the permitted groups and users, written after the "visible to:" label.
      builderContext.append(HtmlStringUtil.html(VisibilityGroupsProvider.getVisibilityPresentation(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedGroup"), AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "permittedUser"))));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
