package jetbrains.charisma;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Data for tests, made through the product's own classes (inside a transaction, see RunningProgram.inTransaction):
 * projects, users, issues and comments, with names of their own where the test gives none.
 */
public class TestData {
  /**
   * Shared by every test in the run, so no two calls to unique within one JVM return the same
   * name; being atomic, tests on several threads never draw the same number.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();

  private TestData() {
  }

  /**
   * Appends the next count to the name, e.g. unique("P") gives "P1", then "P2". The count is never
   * reset, so names stay distinct across tests sharing one store.
   */
  public static String unique(String name) {
    return name + COUNT.incrementAndGet();
  }

  public static Entity project() {
    return project(unique("P"));
  }

  /**
   * Named "Project " + shortName and created by root. The short name is the prefix of the issue
   * ids, e.g. "EVA-1".
   */
  public static Entity project(String shortName) {
    return ((ProjectTemplate) ServiceLocator.getBean("defaultProjectTemplate")).getProjectBuilder().withName("Project " + shortName).withShortName(shortName).withCreatedBy(UserImpl.findRoot()).buildProject();
  }

  // a user whose password is root's
  public static Entity user() {
    // No email is set.
    return user(unique("user"), null);
  }

  public static Entity user(String login, String email) {
    Entity user = UserImpl.constructor(login);
    PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    // Stored hashed, so the user logs in with RunningProgram.ROOT_PASSWORD.
    PrimitiveAssociationSemantics.setHashed(user, "password", RunningProgram.ROOT_PASSWORD);
    return user;
  }

  public static Entity issue(Entity project, String summary, Entity reporter) {
    return IssueImpl.constructor(project, summary, reporter);
  }

  public static String id(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  public static Entity comment(Entity issue, Entity author, String text) {
    // The comment is made the way a user makes one: the author's draft on the issue is filled,
    // then reported, and the report returns the comment.
    Entity draft = DraftCommentImpl.getOrCreate(author, issue);
    PrimitiveAssociationSemantics.setBlob(draft, "text", text);
    return ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(draft, "DraftComment")).report(draft);
  }

  /**
   * Runs the code in a transaction of its own, made by the user (the signed-in user of the thread).
   */
  public static <T> T asUser(Entity user, _FunctionTypes._return_P0_E0<T> code) {
    // The principal is unset in finally, so a failing code leaves no user signed in on the thread.
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(user);
    try {
      return _Txn.eval(code);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }
}
