package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.smartui.keyword.QueryField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;
import jetbrains.youtrack.parser.api.PrefixIterableKey;

/**
 * The shared prefix trees of values (projects, saved searches, users). The creators make them at start; a tree is
 * filled by its field when first read and again after an entity of its type changed.
 */
public class PrefixTreesImpl implements IPrefixTrees {
  private final List<IPrefixTreeCreator> creators;
  private final Map<String, String> entityTypes;
  private final Map<String, PrefixIterableKey<?>> keys = new HashMap<String, PrefixIterableKey<?>>();
  private final Map<PrefixIterableKey<?>, Tree> trees = new LinkedHashMap<PrefixIterableKey<?>, Tree>();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private boolean initialized;

  /**
   * @param entityTypes tree key -> the entity type whose changes make the tree be filled anew
   * @param predefinedKeys keys other beans compare with (e.g. "userTreeKey")
   */
  public PrefixTreesImpl(List<IPrefixTreeCreator> creators, Map<String, String> entityTypes, List<PrefixIterableKey<?>> predefinedKeys) {
    this.creators = new ArrayList<IPrefixTreeCreator>(creators);
    this.entityTypes = entityTypes;
    for (PrefixIterableKey<?> key : predefinedKeys) {
      keys.put(key.getName(), key);
    }
  }

  /**
   * Makes the trees (creators in the order of their ordinals) and follows the changes of their entities.
   * The start calls it before the state PREFIX_TREES_INITIALIZED.
   */
  public void init() {
    lock.writeLock().lock();
    try {
      if (initialized) {
        return;
      }
      Collections.sort(creators, Comparator.comparingInt(IPrefixTreeCreator::getOrdinal));
      for (IPrefixTreeCreator creator : creators) {
        creator.addPrefixTreeTo(this);
      }
      for (final Map.Entry<String, String> entry : entityTypes.entrySet()) {
        EventsMultiplexerLegacy.getInstance().addListener(entry.getValue(), new EntityAdapter<Entity>() {
          public void addedSyncAfterConstraints(Entity added) {
            invalidate(entry.getKey());
          }

          public void updatedSyncAfterConstraints(Entity old, Entity current) {
            invalidate(entry.getKey());
          }

          public void removedSyncAfterConstraints(Entity removed) {
            invalidate(entry.getKey());
          }
        });
      }
      initialized = true;
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void putTree(String key, PrefixIterable tree, TreeKeyLocation aloneLocation, TreeKeyLocation fieldLocation, IField field) {
    lock.writeLock().lock();
    try {
      trees.put(getKey(key), new Tree(tree, aloneLocation));
    } finally {
      lock.writeLock().unlock();
    }
  }

  public synchronized PrefixIterableKey<?> getKey(String name) {
    PrefixIterableKey<?> key = keys.get(name);
    if (key == null) {
      key = new PrefixIterableKey<Object>(name);
      keys.put(name, key);
    }
    return key;
  }

  private void invalidate(String key) {
    Tree tree = trees.get(getKey(key));
    if (tree != null) {
      tree.filled = false;
    }
  }

  /**
   * Fills the tree with the values of the field if it is not up to date.
   */
  public void fill(String key, QueryField field) {
    init();
    Tree tree = trees.get(getKey(key));
    if (tree != null && !(tree.filled)) {
      lock.writeLock().lock();
      try {
        tree.tree.clear();
        field.fillValues(tree.tree, null);
        tree.filled = true;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  public <R> R read(String key, _FunctionTypes._return_P1_E0<R, PrefixIterable> reader) {
    init();
    lock.readLock().lock();
    try {
      Tree tree = trees.get(getKey(key));
      return reader.invoke(tree == null ? null : tree.tree);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * The keys of the trees whose values may be written alone, looked up at that location.
   */
  public List<PrefixIterableKey<?>> getAloneKeys(TreeKeyLocation location) {
    init();
    List<PrefixIterableKey<?>> result = new ArrayList<PrefixIterableKey<?>>();
    for (Map.Entry<PrefixIterableKey<?>, Tree> entry : trees.entrySet()) {
      if (entry.getValue().aloneLocation == location) {
        result.add(entry.getKey());
      }
    }
    return result;
  }

  private static class Tree {
    private final PrefixIterable tree;
    private final TreeKeyLocation aloneLocation;
    private volatile boolean filled;

    private Tree(PrefixIterable tree, TreeKeyLocation aloneLocation) {
      this.tree = tree;
      this.aloneLocation = aloneLocation;
    }
  }
}
