/*
 * Writes a temporary JAD with MoreGamesOn and SiteURL, starts the MIDlet with it and listens to
 * MicroEmulator's messages to see the site request. FIRE then SOFT_RIGHT answer the language and
 * music questions as startAtMenu does, but without its waits, before entry 6 is picked; exactly
 * one message, naming the URL, is expected after the MIDlet closes.
 */
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: with MoreGamesOn, the menu offers more games, which opens SiteURL and closes. */
public class MoreGamesTest {
   @Test
   public void moreGamesOpensTheSiteAndCloses() throws Exception {
      File jad = File.createTempFile("lines", ".jad");
      jad.deleteOnExit();
      try (FileWriter out = new FileWriter(jad)) {
         out.write("MoreGamesOn: true\nSiteURL: http://localhost/more\n");
      }
      List<String> messages = new ArrayList<>();
      Message.addListener((level, title, text, thrown) -> messages.add(title + " " + text));
      Phone.start("--propertiesjad", jad.getPath());
      Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
      Phone.choose(6);
      Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
      Phone.waitFor("the site to open", () -> !messages.isEmpty());
      assertEquals(1, messages.size());
      assertTrue(messages.get(0), messages.get(0).contains("http://localhost/more"));
   }
}
