/*
 * Opens the exit question from the menu twice: SOFT_RIGHT answers no and leaves the same MIDlet
 * current, while FIRE answers yes and the test waits for MicroEmulator to report a different
 * current MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Job 14: exit asks first. */
public class ExitTest {
   @Test
   public void exitAsksAndNoKeepsTheGameRunning() {
      Phone.startAtMenu();
      Phone.choose(7);
      assertEquals("the question", 7, Phone.screen());
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals("no: back to the menu", 0, Phone.screen());
      assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
      Phone.choose(7);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
   }
}
