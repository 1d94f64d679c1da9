/*
 * EventIssueListener calls produce after a flush with the collected transaction data and a context
 * that may be null.
 */
package jetbrains.charisma.event;

import jetbrains.charisma.context.StatefulContext;
import jetbrains.exodus.entitystore.EntityId;

public interface EventProducer {

  public void produce(InMemoryTransactionEventsData inMemoryData, StatefulContext context);

  public void publishMessages(StatefulContext context);

  public void sendData(EntityId eventId, EntityId issueId, String type, Object object);
}
