package jetbrains.charisma.links.persistent;

/**
 * Direction of an issue link as seen from one issue: outward (source to target), inward (target to source),
 * or both for links that have no direction.
 */
public enum LinkDirection {
  INWARD,
  OUTWARD,
  BOTH
}
