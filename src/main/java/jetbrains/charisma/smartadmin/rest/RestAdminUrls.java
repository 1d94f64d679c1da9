/*
 * Builds admin REST URLs for projects, groups, users, roles, group roles and issue link types,
 * with no query parameters. Each method puts the given names as path elements after an admin path
 * and a kind segment. The results are used as strings in XML attributes or turned into URIs for
 * Location headers.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

public class RestAdminUrls {

  public static UrlUtil.Url getProjectUrl(String projectID) {
    // The project ID is passed as one path element, giving admin/project/<projectID>.
    return UrlUtil.getRestPathUri(new String[]{"admin", "project"}).addPathElements(new String[]{projectID}).addQueryParameters(new QueryParameter[0]);
  }

  public static UrlUtil.Url getUserGroupUrl(String groupName) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "group"}).addPathElements(new String[]{groupName}).addQueryParameters(new QueryParameter[0]);
  }

  public static UrlUtil.Url getUserUrl(String userLogin) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "user"}).addPathElements(new String[]{userLogin}).addQueryParameters(new QueryParameter[0]);
  }

  public static UrlUtil.Url getRoleUrl(String roleName) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "role"}).addPathElements(new String[]{roleName}).addQueryParameters(new QueryParameter[0]);
  }

  /**
   * Nests the role under its group: group dev and role lead give admin/group/dev/role/lead.
   */
  public static UrlUtil.Url getUserRoleUrl(String groupName, String roleName) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "group"}).addPathElements(new String[]{groupName, "role", roleName}).addQueryParameters(new QueryParameter[0]);
  }

  public static UrlUtil.Url getIssueLinkType(String name) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "issueLinkType"}).addPathElements(new String[]{name}).addQueryParameters(new QueryParameter[0]);
  }

}
