package jetbrains.youtrack.api.parser;

import java.util.EnumSet;
import java.util.Set;

/**
 * A name of a field in the query language ("by", "similar to"), with the settings it is offered in.
 */
public class FieldAlias {
  private final String alias;
  private final Set<AliasFlag> flags;

  public FieldAlias(String alias, AliasFlag... flags) {
    this.alias = alias;
    this.flags = flags.length == 0 ? EnumSet.noneOf(AliasFlag.class) : EnumSet.of(flags[0], flags);
  }

  public String getAlias() {
    return alias;
  }

  public boolean is(AliasFlag flag) {
    return flags.contains(flag);
  }

  public boolean isVisibility() {
    return is(AliasFlag.VISIBILITY);
  }
}
