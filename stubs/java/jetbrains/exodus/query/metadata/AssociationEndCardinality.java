// Stand-in for the maker's model metadata: how many entities an association end holds.
package jetbrains.exodus.query.metadata;

public enum AssociationEndCardinality {
  _0_1, _0_n
}
