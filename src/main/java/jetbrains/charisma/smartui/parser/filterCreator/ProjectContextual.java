/*
 * Declares access to the project entity a parsed value is tied to.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

public interface ProjectContextual {
  Entity getMatchingProject();
}
