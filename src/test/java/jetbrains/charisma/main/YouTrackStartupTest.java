package jetbrains.charisma.main;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class YouTrackStartupTest {
  private static YouTrackStartup program;

  @BeforeClass
  public static void start() throws Exception {
    program = YouTrackStartup.start(0);
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void servesHttpOnThePort() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + program.getPort() + "/rest/application.wadl").openConnection();
    Assert.assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      Assert.assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("application"));
    }
  }
}
