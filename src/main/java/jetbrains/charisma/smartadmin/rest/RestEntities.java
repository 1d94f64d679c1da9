/*
 * Holds the display names of REST entity types, and flattens multi-valued request parameters into
 * a plain map.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class RestEntities {
  /**
   * These are human-readable labels, not storage class names; for example, BUILD is 'Project
   * build'.
   */
  public static final String USER = "User";
  public static final String GROUP = "Group";
  public static final String ROLE = "Role";
  public static final String PERMISSION = "Permission";
  public static final String PROJECT = "Project";
  public static final String BUILD = "Project build";
  public static final String SUBSYSTEM = "Subsystem";
  public static final String VERSION = "Version";
  public static final String PROJECT_CUSTOM_FIELD = "Project custom field";
  public static final String CUSTOM_FIELD_TYPE = "Custom field type";
  public static final String CUSTOM_FIELD_PROTOTYPE = "Custom field prototype";
  public static final String ISSUE_LINK_TYPE = "Issue link type";

  /**
   * Keeps only the first value for each key: a=1&a=2&b=3 gives {a=1, b=3}. The result is a new
   * HashMap, so the key order of the input is not kept.
   */
  public static Map<String, String> getSingleValuedMap(MultivaluedMap<String, String> mmap) {
    Map<String, String> result = MapSequence.fromMap(new HashMap<String, String>());
    Set<String> keys = mmap.keySet();
    for (String key : SetSequence.fromSet(keys)) {
      MapSequence.fromMap(result).put(key, mmap.getFirst(key));
    }
    return result;
  }
}
