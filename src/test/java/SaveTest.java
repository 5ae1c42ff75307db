/*
 * Checks that pausing, leaving with Back and hiding the MIDlet keep a game. kinds() records all
 * 100 cells in row order so two boards can be compared whole, and elapsed() measures the game
 * clock from GameBoard.startTime.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12: pause and resume, Back saves and Continue resumes, hiding the screen saves. */
public class SaveTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   static short[] kinds() {
      short[] kinds = new short[100];
      for (int i = 0; i < 100; i++) {
         kinds[i] = Phone.kind(i % 10, i / 10);
      }
      return kinds;
   }

   static long elapsed() {
      return System.currentTimeMillis() - GameBoard.startTime;
   }

   @Test
   public void pauseStopsTheGameAndResumeGoesOn() {
      Phone.board("1.2", ".3", "..a");
      Phone.resume();
      // SOFT_LEFT toggles pause: the first press stops the game and the second restarts it.
      Phone.press(Phone.SOFT_LEFT);
      assertFalse("paused", GameBoard.running);
      Phone.press(Phone.SOFT_LEFT);
      assertTrue(GameBoard.running);
      Phone.move(0, 0, 1, 0);
      assertEquals("playing on", 1, Phone.kind(1, 0));
   }

   @Test
   public void backSavesTheGameAndContinueGivesBackTheSameBoardAndClock() {
      Phone.board("1.2", ".3", "..a");
      // The clock is set 65 seconds in and the line length to 6, so Continue must restore values
      // other than board()'s defaults.
      GameBoard.startTime -= 65000;
      GameBoard.lineLength = 6;
      Phone.resume();
      // Cells (0, 1) to (0, 3) are empty, so the ball reaches (0, 4).
      Phone.move(0, 0, 0, 4);
      short[] board = kinds();
      long score = GameBoard.score;
      Phone.press(Phone.SOFT_RIGHT);
      long clock = elapsed();
      assertEquals("the menu", 0, Phone.screen());
      assertEquals("offers Continue", 8, ((int[]) Phone.get("menuItems"))[0]);
      // A second away from the game; elapsed time after Continue must stay within 400 ms of the
      // time measured before, so the clock did not count the wait.
      Phone.sleep(1000);
      Phone.choose(8);
      assertEquals(9, Phone.screen());
      assertArrayEquals(board, kinds());
      assertEquals(3, Phone.pending());
      assertEquals(score, GameBoard.score);
      assertEquals(6, GameBoard.lineLength);
      assertEquals("the clock stood still", clock, elapsed(), 400);
   }

   @Test
   public void hidingTheScreenInAGameSavesItAndReturnsToTheMenu() {
      Phone.board("1.2", ".3", "..a");
      Phone.resume();
      Phone.move(2, 0, 2, 5);
      short[] board = kinds();
      // pauseApp then startApp, each run on the display thread, is how the MIDlet is hidden and
      // shown again.
      Phone.ui(() -> MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp());
      Phone.ui(() -> {
         try {
            MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
         } catch (Exception e) {
            throw new AssertionError(e);
         }
      });
      assertEquals("the menu", 0, Phone.screen());
      Phone.choose(8);
      assertArrayEquals(board, kinds());
   }
}
