package jetbrains.youtrack.api.ring;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.dao.api.Listener;

/**
 * Bean "ringApi": the client of the Hub server.
 */
public interface RingAPI {

  ServiceDAO getServiceDAO();

  /**
   * The services registered in Hub, and listeners of their changes.
   */
  interface ServiceDAO {
    Iterable<Service> getAllItems();

    void addListener(Listener listener);

    void removeListener(Listener listener);
  }
}
