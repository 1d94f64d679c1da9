/*
 * Renders one issue hierarchy as a div of IssueItem components, walking the tree depth first from
 * the root node in the hierarchy parameter. Each node gets its own child component, named after
 * its issue and reused from the previous render when one exists. The child's parameters are copied
 * from this component, plus the node's level and whether it fails the search. onEnter sets missing
 * mark and allowRegularUiUpdate to false, and renderNode unboxes those values.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One root issue of the list in tree mode with the issues under it: an IssueItem for each, indented by its level,
 * the ones that do not match the search marked. Parameters: hierarchy (the root's node), filterData, issueRefreshed,
 * refreshHierarchy, mark (for the root), attachActions, allowRegularUiUpdate.
 */
public class IssueItemHierarchy_HtmlTemplateComponent extends TemplateComponent {
  public IssueItemHierarchy_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItemHierarchy", templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent() {
    super(null, null, "IssueItemHierarchy");
  }

  protected void onEnter() {
    // Missing flags default to false; mark is unboxed in renderNode for the root, so a null there
    // would throw.
    if (getTemplateParameters().get("mark") == null) {
      getTemplateParameters().put("mark", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the full labeled input name of "hierarchy" and serves as both the div
    // id and the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hierarchy"));
    setRefreshElementId(id);
    // Stops here when tryRenderHidden returns true; the refresh id is already set by then.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"issue-hierarchy\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The walk starts at level 0 with the root node.
    renderNode((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy"), 0, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Renders the node, then each child one level deeper, so recursion is as deep as the tree. For
   * root A with child B, which has child C, the items come out in the order A, B, C, at levels 0,
   * 1 and 2.
   */
  private void renderNode(IssueHierarchyNode node, int level, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", node.getIssue());
    childTemplateParameters.put("filterData", (FilterData) getTemplateParameters().get("filterData"));
    childTemplateParameters.put("issueRefreshed", getTemplateParameters().get("issueRefreshed"));
    // Only the root can be marked: at level 1 or deeper the && short-circuits, so mark is false
    // and the parameter is not unboxed.
    childTemplateParameters.put("mark", level == 0 && (Boolean) getTemplateParameters().get("mark"));
    // Items in the tree are never draggable.
    childTemplateParameters.put("draggable", false);
    childTemplateParameters.put("issueLevel", level);
    // The not-matching flag of the node is passed to the child under the key ponaehal.
    childTemplateParameters.put("ponaehal", node.notMatchesSearch());
    childTemplateParameters.put("attachActions", (TemplateComponent) getTemplateParameters().get("attachActions"));
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) getTemplateParameters().get("allowRegularUiUpdate"));
    // The child name is formed from "i" and the issue, so the same issue maps to the same name on
    // every render.
    String childTemplateName = ParameterUtil.getParameterString("i", node.getIssue());
    // If the previous render left a component with this name, it is kept and only gets the new
    // parameters; otherwise a new IssueItem is created.
    TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent == null) {
      childTemplateComponent = new IssueItem_HtmlTemplateComponent(this, childTemplateName, childTemplateParameters);
    } else {
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "i" and the issue as call parameter are the same pair that formed the child's
    // name.
    childTemplateComponent.setRefName("i");
    childTemplateComponent.setCallParam(node.getIssue());
    // The child is registered under its name before being built, and it writes into the same
    // builder, so each child's markup follows its parent's.
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // A null children list marks a leaf.
    if (node.getChildren() != null) {
      for (IssueHierarchyNode child : node.getChildren()) {
        renderNode(child, level + 1, builderContext);
      }
    }
  }
}
