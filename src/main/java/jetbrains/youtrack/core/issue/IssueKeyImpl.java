package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A key an issue had in a project ("JT-12"): a project and a number in it. An issue keeps its keys in the link
 * "projectTrace", the first one being the key it was reported with.
 */
public class IssueKeyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueKey";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public void appendId(StringBuilder builder, Entity key) {
    builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(key, "project"), "shortName", String.class, null));
    builder.append('-');
    builder.append((Long) PrimitiveAssociationSemantics.get(key, "numberInProject", Long.class, null));
  }
}
