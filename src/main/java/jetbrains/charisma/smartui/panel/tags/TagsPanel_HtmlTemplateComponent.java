/*
 * Renders an issue's explicit tags as a div of IssueTag child components. The before-render
 * handler loads the tags into explicitTags and sets noTags. Both renderTemplate and
 * doBuildComponentTree read these fields, so that handler must run before either of them. Each tag
 * gets a child whose name is derived from the tag, so a child from the previous render is reused
 * with fresh parameters instead of being created again. The div's id is registered as the refresh
 * element, so the whole panel can be redrawn. When there are no tags, the div is still written but
 * marked "hidden".
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TagsPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by the before-render handler, and read by both renderTemplate and
   * doBuildComponentTree.
   */
  private Iterable<Entity> explicitTags;
  private boolean noTags;

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TagsPanel", templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }

  protected void initEventHandlers() {
    // Runs before every render, so the tag list is loaded again after changes such as a tag being
    // removed and the panel refreshed.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        explicitTags = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getExplicitTags(((Entity) getTemplateParameters().get("issue")));
        // The emptiness check is done once here; the render and tree-building code then test this
        // flag instead of iterating the tags again.
        noTags = QueryOperations.isEmpty(explicitTags);
      }
    };
  }

  protected void onEnter() {
    // Each missing flag is stored as an explicit false, so later reads of these parameters find a
    // Boolean rather than null.
    if (getTemplateParameters().get("plain") == null) {
      getTemplateParameters().put("plain", false);
    }
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The arguments are the same as in the checkId call for the div's id below, so the refresh
    // element id matches the id actually written. Including the issue keeps panels for different
    // issues apart.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing more is written for this
    // panel.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagsPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
    builderContext.append("\"");
    builderContext.append(" class=\"tag-list ");
    // The optional "css" parameter adds extra classes after "tag-list"; a null value adds nothing.
    builderContext.append(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : "");
    builderContext.append(" ");
    // An empty panel is still written with the refresh id, just hidden by class, so a later
    // refresh has an element to replace.
    if (noTags) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!(noTags)) {
      for (Entity t : explicitTags) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("tag", t);
        childTemplateParameters.put("plain", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain")));
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("folder", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder")));
        // Each child receives the same "plain", "issue", "folder" and "tagRemoved" values as the
        // panel, plus its own tag.
        childTemplateParameters.put("tagRemoved", ((_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagRemoved")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is derived from the tag, so getOldChildTemplateComponent can find the
          // component this tag had in the previous render. That component is reused with the new
          // parameters.
          String childTemplateName = ParameterUtil.getParameterString("tag", new Object[]{t});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueTag_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created with no controller, parent or name.
          childTemplateComponent = new IssueTag_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tag");
        childTemplateComponent.setCallParam(t);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name is what lets the next render find it as
          // an old child.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its span into the same builder, at the indent level raised above.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();

      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate, with the same naming, reuse and
   * parameters, but writes no markup. It relies on explicitTags and noTags already set by the
   * before-render handler.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(noTags)) {
      for (Entity t : explicitTags) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("tag", t);
        childTemplateParameters.put("plain", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain")));
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("folder", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder")));
        childTemplateParameters.put("tagRemoved", ((_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagRemoved")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("tag", new Object[]{t});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueTag_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // This fallback uses the map-only constructor, so the child gets the template name
          // "IssueTag". The matching branch in renderTemplate passes a null name instead.
          childTemplateComponent = new IssueTag_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Same rule as IssueTag's getTagName: names over 50 characters keep their first 50 and get "..."
   * added; a missing name gives IssueFolderImpl.getNullName().
   */
  public String getTagName(Entity tag) {
    int maxLenght = 50;
    String name = PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, IssueFolderImpl.getNullName());
    return name.length() > maxLenght ? StringUtils.substring(name, 0, maxLenght) + "..." : name;
  }
}
