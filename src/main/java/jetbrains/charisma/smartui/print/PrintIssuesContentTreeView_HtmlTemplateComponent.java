/*
 * Renders an issue hierarchy as a flat sequence of PrintIssuesContent child components, one per
 * issue, visiting nodes depth-first in pre-order, starting with the node passed as the "hierarchy"
 * parameter. renderTemplate drives the walk with an explicit stack of (node, child iterator)
 * pairs. For each node it stores the node, its issue and its depth in instance fields, then builds
 * the child from them. Each child receives the issue, its depth as "issueLevel", the shared
 * "filterData" and "compactMode" parameters, and an "unrelated" flag taken from the node.
 * doBuildComponentTree builds a single child from whatever those fields hold when it runs.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.DequeSequence;
import jetbrains.mps.internal.collections.runtime.backports.Deque;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

public class PrintIssuesContentTreeView_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Per-node state written by renderTemplate on each step of the walk and read back when child
   * parameters are assembled, both there and in doBuildComponentTree.
   */
  private Entity issue;
  private IssueHierarchyNode node;
  /**
   * Depth of the current node: 0 for the root, 1 for its children, and so on.
   */
  private int level;

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction uses the fixed template name PrintIssuesContentTreeView.
   */
  public PrintIssuesContentTreeView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssuesContentTreeView", templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent() {
    super(null, null, "PrintIssuesContentTreeView");
  }

  protected void onEnter() {
    // Defaulting compactMode to false means each child receives a non-null Boolean for it rather
    // than a missing value.
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Depth-first walk over the hierarchy; the stack size gives the nesting level of each issue.
    Deque<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>> stack = DequeSequence.fromDeque(new LinkedList<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>());
    // Seeds the stack with the root and an iterator over its children; the root itself is rendered
    // first, and the "hierarchy" parameter must be non-null or the getChildren call throws.
    DequeSequence.fromDeque(stack).pushElement(MultiTuple.from(((IssueHierarchyNode)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")), ((IssueHierarchyNode)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")).getChildren().iterator()));
    while (DequeSequence.fromDeque(stack).isNotEmpty()) {
      // The pair is popped before the depth is measured, so the number of entries still on the
      // stack equals the node's depth: with root R, child A and grandchild A1, R is read with an
      // empty stack (level 0), A with [R] (level 1) and A1 with [R, A] (level 2).
      Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>> current = DequeSequence.fromDeque(stack).popElement();

      ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).node = current._0();
      ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue = ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).node.getIssue();
      // A node without an issue ends the whole walk, not just its branch, so nothing after it in
      // pre-order is rendered.
      if (EntityOperations.equals(((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue, null)) {
        break;
      }
      ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).level = DequeSequence.fromDeque(stack).count();
  
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue);
      childTemplateParameters.put("issueLevel", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).level);
      childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      // unrelated is true when the node reports that it does not match the search.
      childTemplateParameters.put("unrelated", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).node.notMatchesSearch());
      childTemplateParameters.put("compactMode", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")));
  
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The child name is derived from "i" and the issue, so a later build can look up the
        // component created earlier for the same issue through getOldChildTemplateComponent.
        String childTemplateName = ParameterUtil.getParameterString("i", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          // A component reused from the previous build keeps its identity but gets the fresh
          // parameter map.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
  
      childTemplateComponent.setRefName("i");
      childTemplateComponent.setCallParam(((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue);
  
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
  
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  
      // Backtracking: pops ancestors whose child iterators are exhausted until one still has a
      // child or the stack empties. Continuing the example, after A1 is rendered both A and R are
      // popped if neither has more children, and the outer loop ends.
      while (DequeSequence.fromDeque(stack).isNotEmpty() && !(current._1().hasNext())) {
        current = DequeSequence.fromDeque(stack).popElement();
      }
      // The parent goes back on the stack beneath its next child so it is revisited once that
      // child's subtree is done; the iterator inside the pair keeps its position, so siblings are
      // visited in order without repeats.
      if (current._1().hasNext()) {
        DequeSequence.fromDeque(stack).pushElement(current);
        IssueHierarchyNode next = current._1().next();
        DequeSequence.fromDeque(stack).pushElement(MultiTuple.from(next, next.getChildren().iterator()));
      }
    }
  }

  /**
   * Builds one PrintIssuesContent child from the issue, level and node fields as they stand; node
   * must be non-null because notMatchesSearch is called on it, so this depends on renderTemplate
   * having set the fields first.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue);
    childTemplateParameters.put("issueLevel", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).level);
    childTemplateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    childTemplateParameters.put("unrelated", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).node.notMatchesSearch());
    childTemplateParameters.put("compactMode", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")));

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = ParameterUtil.getParameterString("i", ((PrintIssuesContentTreeView_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issue);
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      else {
        childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    else {
      // Without a current component the child is created detached, with only parameters and no
      // name or parent.
      childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
