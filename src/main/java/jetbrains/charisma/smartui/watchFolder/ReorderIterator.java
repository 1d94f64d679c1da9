package jetbrains.charisma.smartui.watchFolder;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;

/**
 * Iterates the issues of a folder in their new order after one was moved: tells whether it met the moved
 * issue and the issue it goes after.
 */
public interface ReorderIterator extends Iterator<Entity> {
  boolean hasMoved();

  boolean hasLeading();
}
