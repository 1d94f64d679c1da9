/*
 * Renders a comment's author block as HTML: a span keyed to the comment, holding an escaped avatar
 * image, then a UserGroup child and a UserInfo child, both fed the "author" association of the
 * "comment" template parameter. renderTemplate writes the markup and builds each child in place,
 * while doBuildComponentTree creates or reuses the same two children in the same order without
 * writing markup. Both paths first look up an earlier child by name, so a repeated pass refreshes
 * that child's parameters instead of making a new instance.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentAuthorAndGroup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Used when nested inside another template; the action controller slot is passed as null.
   */
  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String childTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, childTemplateName, templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String childTemplateName) {
    super(null, parentTemplateComponent, childTemplateName);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String controllerName, Map<String, Object> templateParameters) {
    super(templateActionController, null, controllerName, templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String controllerName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, controllerName, templateParameters);
  }

  /**
   * Top-level form with the fixed name "CommentAuthorAndGroup" and no controller or parent; the
   * no-argument constructor below differs only in supplying no parameters map.
   */
  public CommentAuthorAndGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentAuthorAndGroup", templateParameters);
  }

  public CommentAuthorAndGroup_HtmlTemplateComponent() {
    super(null, null, "CommentAuthorAndGroup");
  }

  /**
   * Writes the markup, but returns early with nothing else written when tryRenderHidden reports
   * true for the refresh id.
   */
  @Override
  protected void renderTemplate(Map<String, Object> testMap, TBuilderContext outTextBuilder) {
    // The refresh id comes from the key "commentDateGroup" plus the comment entity, so it depends
    // on which comment is shown; it is registered before the hidden check.
    String refreshId = ParameterUtil.getParameterString("commentDateGroup", new Object[]{(Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment")});
    setRefreshElementId(refreshId);
    if (tryRenderHidden(testMap, outTextBuilder, refreshId)) {
      return;
    }

    outTextBuilder.appendIndent();
    outTextBuilder.append("<span id=\"");
    // The span id is derived from the same key and entity as the refresh id, passed through
    // checkId and HTML-escaped before it goes into the attribute.
    outTextBuilder.append(HtmlStringUtil.html(outTextBuilder.checkId("commentDateGroup", new Object[]{(Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment")})));
    outTextBuilder.append("\">");
    outTextBuilder.appendNewLine();
    outTextBuilder.increaseIndent();

    outTextBuilder.appendIndent();
    outTextBuilder.append("<img src=\"");

    // The author entity is wrapped as a UserImpl through DnqUtils and asked for its avatar URL,
    // which is HTML-escaped before going into src; the author association is read twice here, once
    // for the wrapper and once as the argument.
    outTextBuilder.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getAvatarUrl(AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    outTextBuilder.append("\" width=\"24\" height=\"24\" class=\"comment-avatar\" alt=\":)\"/>");
    outTextBuilder.appendNewLine();

    // Parameters for the UserGroup child: the author as "user", the comment's "issue" association,
    // and two flags set to true; doBuildComponentTree builds the same map.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"));
    childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
    childTemplateParameters.put("hideName", true);
    childTemplateParameters.put("doNotGaryscale", true);

    TemplateComponent templateComponent = outTextBuilder.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (templateComponent != null) {
      String childTemplateName = "UserGroup";
      // A child named "UserGroup" left from an earlier pass is reused with the new parameters; a
      // new one is created only when none is found.
      childTemplateComponent = outTextBuilder.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so the child is made standalone
      // with null controller, parent and name.
      childTemplateComponent = new UserGroup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserGroup");
    TemplateComponent parent = outTextBuilder.getCurrentTemplateComponent();
    // The child is registered under its template name on the current component, which is looked up
    // again here rather than taken from templateComponent.
    if (parent != null) {
      parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    // Building the child here puts its output inside the open span, after the avatar image and
    // before the UserInfo output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, outTextBuilder);

    // UserInfo gets only the author as "user"; it is created or reused and attached the same way
    // as UserGroup.
    Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("user", AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"));

    TemplateComponent templateComponent2 = outTextBuilder.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (templateComponent2 != null) {
      String childTemplateName2 = "UserInfo";
      childTemplateComponent2 = outTextBuilder.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(templateComponent2, childTemplateName2, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("UserInfo");
    TemplateComponent parent2 = outTextBuilder.getCurrentTemplateComponent();
    if (parent2 != null) {
      parent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent2, outTextBuilder);
    // Undoes the increaseIndent made after the opening tag, so the closing span lines up with it.
    outTextBuilder.decreaseIndent();

    outTextBuilder.appendIndent();
    outTextBuilder.append("</span>");
    outTextBuilder.appendNewLine();
  }

  /**
   * Builds the component tree without writing markup: the same two children, with the same
   * parameter maps, in the same order as renderTemplate.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> testMap, TBuilderContext outTextBuilder) {

    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"));
    childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
    childTemplateParameters.put("hideName", true);
    childTemplateParameters.put("doNotGaryscale", true);

    TemplateComponent templateComponent = outTextBuilder.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Unlike renderTemplate, the child is attached to the component captured here, and only inside
    // this branch.
    if (templateComponent != null) {
      String childTemplateName = "UserGroup";
      childTemplateComponent = outTextBuilder.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
      }

      templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is made with its parameters-only constructor and is
      // not attached to any parent.
      childTemplateComponent = new UserGroup_HtmlTemplateComponent(childTemplateParameters);
    }

    // Builds the UserGroup subtree fully before the UserInfo child is set up.
    TemplateComponent.buildComponentTree(childTemplateComponent, outTextBuilder);

    Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("user", AssociationSemantics.getToOne((Entity) outTextBuilder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"));

    TemplateComponent templateComponent2 = outTextBuilder.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (templateComponent2 != null) {
      String childTemplateName2 = "UserInfo";
      childTemplateComponent2 = outTextBuilder.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(templateComponent2, childTemplateName2, childTemplateParameters2);
      }

      templateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(childTemplateParameters2);
    }

    // UserInfo is built last, matching the order its output takes in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent2, outTextBuilder);

  }
}
