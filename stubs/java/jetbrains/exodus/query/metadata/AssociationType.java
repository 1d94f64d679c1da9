// Stand-in for the maker's model metadata: the kind of an association.
package jetbrains.exodus.query.metadata;

public enum AssociationType {
  Directed, Undirected
}
