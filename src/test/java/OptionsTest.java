/*
 * Runs a first start from no record stores, changes options and checks the bytes written, then
 * restarts the loading screen twice to see the saved music choice decide the next screen. saved
 * reads the first two bytes of the options record, which the assertions show hold music and then
 * vibration.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2 and 10: the first run's questions, the options, and a later run reading them. */
public class OptionsTest {
   static byte[] saved() throws Exception {
      RecordStore store = RecordStore.openRecordStore("qlines.save.opt", false);
      byte[] options = store.getRecord(1);
      store.closeRecordStore();
      return new byte[] {options[0], options[1]};
   }

   /** Starts the loading screen again, as a later run does, with the settings a fresh start has. */
   static void laterRun() {
      Phone.go(0);
      Phone.ui(() -> {
         Settings.musicEnabled = false;
         Settings.vibrationEnabled = true;
         GameCanvas.changeScreen(4);
      });
   }

   @Test
   public void theFirstRunAsksAndLaterRunsReadTheSavedOptions() throws Exception {
      Phone.start();
      // No store exists before the music answer and one exists after it, so answering is what
      // writes the options.
      assertEquals("no options yet", null, RecordStore.listRecordStores());
      Phone.press(Phone.FIRE);
      assertEquals("the music question", 3, Phone.screen());
      Phone.press(Phone.FIRE);
      assertEquals("the menu", 0, Phone.screen());
      assertTrue(Settings.musicEnabled);
      assertEquals("options saved", 1, RecordStore.listRecordStores().length);

      Phone.choose(3);
      assertEquals("options", 6, Phone.screen());
      // The cursor starts on music, so DOWN then FIRE toggles vibration, and UP then FIRE toggles
      // music.
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertFalse(Settings.vibrationEnabled);
      assertArrayEquals("saved at once", new byte[] {1, 0}, saved());
      Phone.press(Phone.UP, Phone.FIRE);
      assertArrayEquals(new byte[] {0, 0}, saved());
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals("the language list", 10, Phone.screen());
      Phone.press(Phone.FIRE);
      assertEquals(0, Phone.screen());

      laterRun();
      Phone.waitFor("with music off, straight to the menu", () -> Phone.screen() == 0);
      assertFalse("vibration read back", Settings.vibrationEnabled);
      assertFalse(Settings.musicEnabled);
      // Turns music back on and saves it, so the next loading screen goes to the music question.
      Phone.choose(3);
      Phone.press(Phone.FIRE);
      laterRun();
      Phone.waitFor("with music on, the music question", () -> Phone.screen() == 3);
      assertTrue(Settings.musicEnabled);
   }
}
