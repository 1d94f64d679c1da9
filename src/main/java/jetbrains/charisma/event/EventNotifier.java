/*
 * Lets callers register and unregister EventListener instances.
 */
package jetbrains.charisma.event;

public interface EventNotifier {
  void registerEventListenr(EventListener eventListenr);

  void unregisterEventListener(EventListener eventListenr);
}
