package jetbrains.charisma;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Test data made through the program's own classes (call inside a transaction): projects, issues and users with
 * names of their own.
 */
public class TestIssues {
  private static final AtomicInteger COUNT = new AtomicInteger();

  public static String unique(String name) {
    return name + COUNT.incrementAndGet();
  }

  public static Entity project() {
    String name = unique("P");
    return ((ProjectTemplate) ServiceLocator.getBean("defaultProjectTemplate")).getProjectBuilder().withName(name).withShortName(name).withCreatedBy(UserImpl.findRoot()).buildProject();
  }

  public static Entity issue(Entity project, String summary, Entity reporter) {
    return IssueImpl.constructor(project, summary, reporter);
  }

  public static String id(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  public static Entity user() {
    Entity user = UserImpl.constructor(unique("user"));
    PrimitiveAssociationSemantics.setHashed(user, "password", RunningProgram.ROOT_PASSWORD);
    return user;
  }
}
