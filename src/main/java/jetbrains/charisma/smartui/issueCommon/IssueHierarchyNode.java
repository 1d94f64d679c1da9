package jetbrains.charisma.smartui.issueCommon;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A node of the issue list in tree mode: an issue and its subtasks. The root node has no issue; its children are the
 * top issues. An issue found by the search stands under its parent issue; parents that were not found are put in
 * as well and marked as not matching the search.
 */
public class IssueHierarchyNode {
  private final Entity issue;
  private final boolean notMatchesSearch;
  private final List<IssueHierarchyNode> children = new ArrayList<IssueHierarchyNode>();

  private IssueHierarchyNode(Entity issue, boolean notMatchesSearch) {
    this.issue = issue;
    this.notMatchesSearch = notMatchesSearch;
  }

  /**
   * @param allFound whether the issues are all the issues the search finds (then a parent that is not among them does
   *                 not match it); when not, or not known (null), the parent is matched against the search
   */
  public static IssueHierarchyNode buildHierarchy(Iterable<Entity> issues, FilterData filterData, Boolean allFound) {
    IssueHierarchyNode root = new IssueHierarchyNode(null, false);
    Set<Entity> found = new LinkedHashSet<Entity>();
    for (Entity issue : issues) {
      found.add(issue);
    }
    Map<Entity, IssueHierarchyNode> nodes = new HashMap<Entity, IssueHierarchyNode>();
    for (Entity issue : found) {
      getOrCreate(issue, root, found, nodes, new HashSet<Entity>(), filterData, allFound);
    }
    return root;
  }

  private static IssueHierarchyNode getOrCreate(Entity issue, IssueHierarchyNode root, Set<Entity> found, Map<Entity, IssueHierarchyNode> nodes, Set<Entity> path, FilterData filterData, Boolean allFound) {
    IssueHierarchyNode node = nodes.get(issue);
    if (node != null) {
      return node;
    }
    boolean notMatches = !(found.contains(issue)) && (Boolean.TRUE.equals(allFound) || !(filterData.getFilter().matchesIssue(issue, filterData.getContext(), filterData.getUser())));
    node = new IssueHierarchyNode(issue, notMatches);
    nodes.put(issue, node);
    path.add(issue);
    Entity parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    // a parent already on the way up would close a cycle of subtask links: the issue goes to the top then
    if (EntityOperations.equals(parent, null) || path.contains(parent)) {
      root.children.add(node);
    } else {
      getOrCreate(parent, root, found, nodes, path, filterData, allFound).children.add(node);
    }
    return node;
  }

  public Entity getIssue() {
    return issue;
  }

  public Iterable<IssueHierarchyNode> getChildren() {
    return children;
  }

  public boolean notMatchesSearch() {
    return notMatchesSearch;
  }

  /**
   * @return the issue's parent in this node's subtree, null when the issue is not under this node
   */
  public Entity getParent(Entity child) {
    for (IssueHierarchyNode node : children) {
      if (EntityOperations.equals(node.issue, child)) {
        return issue;
      }
      Entity parent = node.getParent(child);
      if (parent != null) {
        return parent;
      }
    }
    return null;
  }
}
