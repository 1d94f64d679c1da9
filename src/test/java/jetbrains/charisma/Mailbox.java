package jetbrains.charisma;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * An SMTP server on 127.0.0.1 that keeps the mail it receives: each message as its recipient and its raw text.
 */
public class Mailbox implements SimpleMessageListener {
  private final List<String[]> messages = new ArrayList<String[]>();
  private SMTPServer server;

  public static Mailbox start() throws IOException {
    Mailbox mailbox = new Mailbox();
    // Port 0 lets the system pick a free port, which getPort reports. Binding to loopback keeps it
    // local.
    mailbox.server = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(mailbox).build();
    mailbox.server.start();
    return mailbox;
  }

  public int getPort() {
    return server.getPortAllocated();
  }

  /**
   * Every recipient is accepted, so all mail the program sends is kept.
   */
  public boolean accept(String from, String recipient) {
    return true;
  }

  public synchronized void deliver(String from, String recipient, InputStream data) throws IOException {
    // notifyAll wakes every waiting await so it rechecks the list.
    messages.add(new String[]{recipient, new String(data.readAllBytes(), StandardCharsets.UTF_8)});
    notifyAll();
  }

  /**
   * The text of the first message to the recipient that contains the words, waiting for it up to the time; or null.
   */
  public synchronized String await(String recipient, String words, long millis) throws InterruptedException {
    // The loop rechecks after each wake-up, because any message or an early return from wait wakes
    // it. A zero or negative time checks once and then gives null.
    long end = System.currentTimeMillis() + millis;
    while (true) {
      for (String[] message : messages) {
        // Recipients compare case-insensitively, and the earliest match wins.
        if (message[0].equalsIgnoreCase(recipient) && message[1].contains(words)) {
          return message[1];
        }
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return null;
      }
      wait(left);
    }
  }

  /**
   * All the messages received by the recipient so far.
   */
  public synchronized List<String> to(String recipient) {
    List<String> result = new ArrayList<String>();
    for (String[] message : messages) {
      if (message[0].equalsIgnoreCase(recipient)) {
        result.add(message[1]);
      }
    }
    return result;
  }
}
