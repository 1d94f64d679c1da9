/*
 * Builds the readable linked issues of one issue, lazily and once, grouped by link prototype and
 * direction. Undirected prototypes only get an outward group. Each group keeps at most its limit
 * of Link objects, but its total counts every readable linked issue. getMore and getSize are
 * answered from those totals. init() discards the loaded groups so that changes to show or maxShow
 * take effect on the next access.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;

/**
 * The issues linked to an issue that the current user may see, by link type and direction; of each, the first
 * maxShow links are shown, or as many as show says for it.
 */
public class IssuesView {
  /**
   * Per-group limits that override maxShow. Both are read only while loading, so a change needs
   * init() before it takes effect.
   */
  public Map<DirectedLink, Integer> show;
  public int maxShow = 10;

  private final Entity issue;
  /**
   * Null means not loaded yet; load() fills it and init() resets it.
   */
  private Map<DirectedLink, LinkedIssues> linkedIssues;
  /**
   * Readable linked issues per group, including those beyond the group's limit.
   */
  private final Map<DirectedLink, Integer> totals = new LinkedHashMap<DirectedLink, Integer>();

  private IssuesView(Entity issue) {
    this.issue = issue;
  }

  /**
   * Returns a new, unloaded view on each call; nothing is cached between calls.
   */
  public static IssuesView get(Entity issue) {
    return new IssuesView(issue);
  }

  public void init() {
    linkedIssues = null;
  }

  public void load() {
    if (linkedIssues != null) {
      return;
    }
    linkedIssues = new LinkedHashMap<DirectedLink, LinkedIssues>();
    totals.clear();
    for (Entity prototype : IssueLinkPrototypeImpl.getAll()) {
      // A missing directed flag counts as false.
      boolean directed = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null));
      load(prototype, true);
      if (directed) {
        load(prototype, false);
      }
    }
  }

  private void load(Entity prototype, boolean outward) {
    DirectedLink directedLink = new DirectedLink(prototype, outward);
    // Example: with show empty and maxShow 10, every group keeps up to 10 links.
    int limit = show != null && show.containsKey(directedLink) ? show.get(directedLink) : maxShow;
    LinkedIssues group = new LinkedIssues();
    int total = 0;
    for (Entity linked : IssueLinkPrototypeUtil.getLinkedIssues(issue, directedLink)) {
      // Linked issues the current user cannot read are neither kept nor counted.
      if (((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(linked, Operation.READ)) {
        // Issues past the limit still raise the total. With limit 10 and 13 readable issues the
        // group keeps 10 links, the total is 13, and getMore gives 3.
        if (total < limit) {
          group.links.add(new LinkImpl(prototype, issue, linked, outward));
        }
        total++;
      }
    }
    // Groups with no readable linked issue are left out of both maps.
    if (total > 0) {
      linkedIssues.put(directedLink, group);
      totals.put(directedLink, total);
    }
  }

  public Map<DirectedLink, LinkedIssues> getLinkedIssues() {
    load();
    return linkedIssues;
  }

  public int getMore(DirectedLink directedLink) {
    load();
    return totals.containsKey(directedLink) ? totals.get(directedLink) - linkedIssues.get(directedLink).links.size() : 0;
  }

  /**
   * The sum covers every readable linked issue in every group, not only the shown ones.
   */
  public int getSize() {
    load();
    int size = 0;
    for (int total : totals.values()) {
      size += total;
    }
    return size;
  }

  public static class LinkedIssues {
    private final List<Link> links = new ArrayList<Link>();

    public Iterable<Link> getIssueLinks() {
      return links;
    }
  }
}
