package jetbrains.youtrack.core.security;

/**
 * What a permission allows to do with the entities of its persistent class.
 */
public enum Operation {
  READ,
  CREATE,
  UPDATE,
  DELETE,
  DELETE_NOT_OWN,
  SHARE,
  LINK
}
