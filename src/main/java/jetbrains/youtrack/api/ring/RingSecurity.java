package jetbrains.youtrack.api.ring;

/**
 * Bean "ringSecurity": Hub's permission management, used by the bean "security" once its start is complete and
 * Hub is enabled.
 */
public interface RingSecurity {
  boolean isInitComplete();
}
