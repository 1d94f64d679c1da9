package jetbrains.charisma.misc;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.exodus.entitystore.Entity;

public class Message {
  private Message() {
  }

  /**
   * Shows the user a message about the issue, through the context of the current request.
   */
  public static void show(String text, Entity issue) {
    ContextProvider.getContext().addMessage(text, issue);
  }
}
