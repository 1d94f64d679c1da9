/*
 * Renders the author cell of a comment as an HTML table cell for the mobile layout. Before
 * rendering, a handler resolves the comment's author into the author field, and onEnter defaults
 * the "loggedInUser" parameter to false. renderTemplate writes the cell, embedding a UserGroup
 * child only when loggedInUser is false, a UserInfo child for the author, and then the creation
 * time in two formats. doBuildComponentTree creates or reuses the same children in the same order
 * without emitting markup. Both methods read the "comment" parameter and pass the author field to
 * the children.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentUserInfoMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Author of the comment, filled in by the before-render handler; children receive whatever value
   * it holds as their "user" parameter.
   */
  private Entity author;

  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructors differ only in which of controller, parent, name and parameters they take; an
   * omitted controller or parent is passed to the superclass as null.
   */
  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Created without a parent or controller, the component uses "CommentUserInfoMobile" as its
   * template name.
   */
  public CommentUserInfoMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentUserInfoMobile", templateParameters);
  }

  public CommentUserInfoMobile_HtmlTemplateComponent() {
    super(null, null, "CommentUserInfoMobile");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Follows the "author" link of the "comment" template parameter and stores the linked
        // entity in the field.
        CommentUserInfoMobile_HtmlTemplateComponent.this.author = (Entity) AssociationSemantics.getToOne((Entity) CommentUserInfoMobile_HtmlTemplateComponent.this.getTemplateParameters().get("comment"), "author");
      }
    };
  }

  @Override
  protected void onEnter() {
    // Both renderTemplate and doBuildComponentTree cast this parameter to Boolean and negate it,
    // so it must be present. Defaulting it to false means the UserGroup child is included unless
    // the caller passes true.
    if (getTemplateParameters().get("loggedInUser") == null) { 
      getTemplateParameters().put("loggedInUser", false); 
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"comment-author\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The UserGroup child, given the author and the comment's issue, is rendered only when
    // loggedInUser is false.
    if (!(((Boolean) ((CommentUserInfoMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("loggedInUser")))) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("user", author);
      childTemplateParameters.put("issue", (Entity) AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
      // A child kept from the previous render is looked up by name and only receives the new
      // parameters, so its component object is kept. A new child is created only if none is found.
      // With no current component, a parentless instance is built.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserGroup";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Registers the child with the current component under its template name, the same name used
      // for the lookup above.
      childTemplateComponent.setRefName("UserGroup");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The UserInfo child is always rendered and receives only the author.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("user", author);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    // The comment's "created" value is converted to the time zone of the current user's general
    // profile. It is printed with the "humanDateTime" formatter in the localizer's locale.
    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // A second span formats the same timestamp with the "optimal" formatter and passes it through
    // HtmlStringUtil.html. The result becomes the argument of the localized
    // "CommentUserInfoMobile._{created_time}" message.
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentUserInfoMobile._{created_time}", builderContext, new Object[]{HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("optimal"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))});
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Undoes the indent added after the opening td tag, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  /**
   * Repeats renderTemplate's child handling without writing HTML. The same loggedInUser test
   * decides whether a UserGroup child exists, and a UserInfo child always exists, so the tree
   * matches what rendering produces.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((Boolean) ((CommentUserInfoMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("loggedInUser")))) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("user", author);
      childTemplateParameters.put("issue", (Entity) AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserGroup";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here registration happens only inside the non-null branch, and a parentless child is
        // built with the parameters-only constructor rather than the four-argument one.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("user", author);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the UserInfo child so its own subtree is built in the same pass.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
