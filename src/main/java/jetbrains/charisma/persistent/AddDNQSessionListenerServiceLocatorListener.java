/*
 * Hooks five session listeners into the transient entity store once the service locator finishes
 * initialising, so they receive the store's session events from then on. The listeners cover
 * workflow rules, auto-watching, issue events, import transactions and invalidation of the user
 * permissions cache. Each statement looks up the store bean and one listener bean by name, casts
 * them, and calls addListener; a bean that is missing or of another type fails at that lookup or
 * cast.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.event.IEventIssueListener;
import jetbrains.charisma.importConfig.ImportTransactionListener;
import jetbrains.charisma.persistence.user.UserPermissionsCacheInvalidationListener;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener;

public class AddDNQSessionListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public AddDNQSessionListenerServiceLocatorListener() {
  }

  @Override
  public void onAfterInit() {
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(((AutoWatchIssueListener) ServiceLocator.getBean("autowatchIssueListener")));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(((IEventIssueListener) ServiceLocator.getBean("eventIssueListener")));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(((ImportTransactionListener) ServiceLocator.getBean("importTransactionListener")));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(((UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener")));
  }
}
