/*
 * Checks how start and shutdown move the application state holder and the lifecycle listeners. The
 * upload limit serves as the sign that the listeners run: while they run,
 * FileUploadRequestProcessor's limit follows maxUploadFileSize in the metadata. The program keeps
 * running for later tests. So every test that shuts down puts the limit and the state back in
 * finally, and one also restarts the listeners. The last test builds its own listener set with two
 * listeners that depend on each other.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;
import java.util.Collections;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.AppLifecycleListeners;
import jetbrains.charisma.refactoring.RefactoringCreateSearchRequests;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.application.AppLifecycleListenerWithDeps;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateHolder;

import org.junit.Assert;
import org.junit.Test;

/**
 * The start moves the application through its states and starts the lifecycle listeners; the shutdown
 * moves the states on and stops them. The shutdown is tried on the running program, which is then started again.
 */
public class LifecycleTest extends RunningProgram {
  private static ApplicationStateHolder state() {
    return (ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder");
  }

  private static FileUploadRequestProcessor uploads() {
    return (FileUploadRequestProcessor) ServiceLocator.getBean("FileUploadRequestProcessor");
  }

  @Test
  public void theStartMovesTheStatesAndStartsTheListeners() {
    Assert.assertEquals(ApplicationState.STARTED, state().get());
    // PREFIX_TREES_INITIALIZED: the link types; HUB_INTEGRATION_STARTED: the migrations of users' data
    Assert.assertNotNull(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    Assert.assertTrue(inTransaction(() -> {
      Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
      return ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).refactoringApplied(RefactoringCreateSearchRequests.class.getName(), metaData);
    }));
    // the lifecycle listeners: the upload limit of the application's data
    Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    // The processor's limit equals the stored value, so a listener has applied it.
    Assert.assertEquals((long) inTransaction(() -> (Long) PrimitiveAssociationSemantics.get(metaData, "maxUploadFileSize", Long.class, null)), uploads().getFileSizeMax());
    long releaseDate = ((ReleaseDateManager) ServiceLocator.getBean("applicationReleaseDateManager")).getReleaseDate();
    // The release date is set and lies no later than now.
    Assert.assertTrue(releaseDate > 0 && releaseDate <= System.currentTimeMillis());
  }

  @Test
  public void theShutdownMovesTheStatesAndStopsTheListeners() {
    Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    long limit = uploads().getFileSizeMax();
    try {
      YouTrackShutdown.shutdown();
      Assert.assertEquals(ApplicationState.SHUT_DOWN, state().get());
      // limit + 1 is written after shutdown; the next assertion shows the stopped listeners no
      // longer pass it on.
      setMaxUploadFileSize(metaData, limit + 1);
      Assert.assertEquals("the upload limit no longer follows the data", limit, uploads().getFileSizeMax());
    } finally {
      // The limit is written back before the restart, so the restarted listeners start from the
      // old value.
      setMaxUploadFileSize(metaData, limit);
      // The listeners are restarted between HUB_INTEGRATION_STARTED and STARTED, leaving the state
      // holder as it was before the shutdown.
      state().set(ApplicationState.HUB_INTEGRATION_STARTED);
      ((AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners")).start();
      state().set(ApplicationState.STARTED);
    }
    // limit + 2 differs from the limit + 1 written during shutdown, so a match proves the
    // listeners follow changes again.
    setMaxUploadFileSize(metaData, limit + 2);
    try {
      Assert.assertEquals("started again", limit + 2, uploads().getFileSizeMax());
    } finally {
      setMaxUploadFileSize(metaData, limit);
    }
  }

  @Test
  public void aShutdownBeforeTheListenersStartedLeavesThem() {
    Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    long limit = uploads().getFileSizeMax();
    try {
      // With the state set back before STARTED, the shutdown leaves the running listeners alone.
      // The stored limit therefore still reaches the processor.
      state().set(ApplicationState.HUB_INTEGRATION_STARTED);
      YouTrackShutdown.shutdown();
      Assert.assertEquals(ApplicationState.SHUT_DOWN, state().get());
      setMaxUploadFileSize(metaData, limit + 1);
      Assert.assertEquals(limit + 1, uploads().getFileSizeMax());
    } finally {
      setMaxUploadFileSize(metaData, limit);
      state().set(ApplicationState.STARTED);
    }
  }

  @Test
  public void listenersThatDependOnEachOtherDoNotStart() {
    Dependent one = new Dependent();
    Dependent two = new Dependent();
    one.dependency = two;
    two.dependency = one;
    // A fresh AppLifecycleListeners instance is used, not the program's bean, so the refused start
    // touches no running listener.
    AppLifecycleListeners listeners = new AppLifecycleListeners();
    listeners.setListeners(Arrays.<AppLifecycleListener>asList(one, two));
    try {
      listeners.start();
      Assert.fail("a cycle of dependencies is refused");
    } catch (IllegalStateException expected) {
      // Neither listener was started, so the cycle is refused before any start call.
      Assert.assertFalse(one.started || two.started);
    }
  }

  /**
   * Its started flag records start and stop; the test sets its single dependency.
   */
  private static class Dependent implements AppLifecycleListenerWithDeps {
    AppLifecycleListener dependency;
    boolean started;

    public Iterable<AppLifecycleListener> getDependencies() {
      return Collections.singletonList(dependency);
    }

    public void start() {
      started = true;
    }

    public void stop() {
      started = false;
    }
  }

  /**
   * The write runs in a transaction of its own; the processor is read afterwards, outside it.
   */
  private static void setMaxUploadFileSize(final Entity metaData, final long size) {
    inTransaction(() -> {
      PrimitiveAssociationSemantics.set(metaData, "maxUploadFileSize", size, Long.class);
      return null;
    });
  }
}
