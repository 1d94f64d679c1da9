/*
 * Keeps the upload processor's maximum file size in step with the "maxUploadFileSize" property of
 * the application metadata entity. start applies the current value once, then subscribes a
 * listener to "ApplicationMetaData" updates that reapplies the value each time it changes. stop
 * unsubscribes that same listener.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;

public class FileUploadLimitConfigurator extends AppLifecycleListenerAdapter {
  /**
   * A single listener object is kept in a field, so stop removes exactly the instance that start
   * added.
   */
  private EntityAdapter<Entity> listener = new EntityAdapter<Entity>() {
    public void updatedSync(Entity old, Entity current) {
      updateMaxUploadSize((Long) PrimitiveAssociationSemantics.get(current, "maxUploadFileSize", Long.class, null));
    }
  };

  public FileUploadLimitConfigurator() {
  }

  public void start() {
    // Applies the stored limit right away, because the listener only reacts to later updates.
    updateMaxUploadSize((Long) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxUploadFileSize", Long.class, null));
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("ApplicationMetaData", listener);
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("ApplicationMetaData", listener);
  }

  private void updateMaxUploadSize(long size) {
    ((FileUploadRequestProcessor) ServiceLocator.getBean("FileUploadRequestProcessor")).setFileSizeMax(size);
  }
}
