/*
 * Looks up the optional eventProducer bean once at construction; a null producer makes
 * EventIssueListener skip event production.
 */
package jetbrains.charisma.event;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class EventProducerManager {
  private final EventProducer producer;

  public EventProducerManager() {
    this.producer = (EventProducer) ServiceLocator.getOptionalBean("eventProducer");
  }

  public EventProducer getProducer() {
    return producer;
  }


}
