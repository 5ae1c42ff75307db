/*
 * Makes each level end by setting GameBoard's fields on a board from Phone.board and resuming it,
 * then reads the outcome screen, the unlock counter and the record stores. Two helpers read the
 * stores directly: savedUnlock takes the unlocked count from the options record, and saved checks
 * whether a game is stored.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 6: how a level ends; job 16: the key sequence that wins it. */
public class LevelEndTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   /**
    * A small board with three balls and one waiting ball, given the line length, clock and target
    * that level id 0 starts with.
    */
   static void level(int id, int unlocked) {
      Phone.board("1.2", "", "..a");
      GameBoard.levelId = id;
      GameBoard.lineLength = 4;
      GameBoard.timeLimit = 120;
      GameBoard.targetScore = 60;
      GameCanvas.unlockedLevels = unlocked;
   }

   static int savedUnlock() throws Exception {
      RecordStore store = RecordStore.openRecordStore("qlines.save.opt", false);
      byte[] options = store.getRecord(1);
      store.closeRecordStore();
      // Bytes 3 to 6 form a big-endian int; masking the lower three with 255 stops their sign from
      // spreading, so bytes 0, 0, 0, 4 give 4.
      return (options[3] << 24) | (options[4] & 255) << 16 | (options[5] & 255) << 8 | (options[6] & 255);
   }

   static boolean saved() {
      String[] stores = RecordStore.listRecordStores();
      // listRecordStores gives null when no store exists, so that case counts as no saved game.
      return stores != null && java.util.Arrays.asList(stores).contains("qlines.save");
   }

   @Test
   public void reachingTheTargetUnlocksAndSavesTheNextLevel() throws Exception {
      level(3, 3);
      GameBoard.score = 60;
      Phone.resume();
      Phone.waitFor("level complete", () -> Phone.screen() == 19);
      assertEquals(4, GameCanvas.unlockedLevels);
      assertEquals(4, savedUnlock());
      assertFalse("nothing left to continue", saved());
      Phone.press(Phone.FIRE);
      assertEquals("the map", 13, Phone.screen());
      assertEquals(4, GameCanvas.selectedLevel);
   }

   @Test
   public void replayingAnEarlierLevelUnlocksNothing() throws Exception {
      level(1, 5);
      GameBoard.score = 70;
      Phone.resume();
      Phone.waitFor("level complete", () -> Phone.screen() == 19);
      assertEquals(5, GameCanvas.unlockedLevels);
   }

   @Test
   public void timeUpFailsAndOffersTheSameLevelAgain() {
      level(2, 2);
      GameBoard.timeLimit = 2;
      // Moving startTime back 5 seconds puts the clock past the 2-second limit as soon as play
      // resumes.
      GameBoard.startTime -= 5000;
      Phone.resume();
      Phone.waitFor("level failed", () -> Phone.screen() == 20);
      assertFalse(saved());
      Phone.press(Phone.FIRE);
      assertEquals("its intro", 16, Phone.screen());
      assertEquals(2, GameCanvas.selectedLevel);
   }

   @Test
   public void aFullBoardFails() {
      level(2, 2);
      GameBoard.filledCells = 100;
      Phone.resume();
      Phone.waitFor("level failed", () -> Phone.screen() == 20);
   }

   @Test
   public void theLastLevelEndsTheAdventure() {
      level(24, 24);
      GameBoard.score = 250;
      Phone.resume();
      Phone.waitFor("the adventure's end", () -> Phone.screen() == 21);
      assertEquals(24, GameCanvas.unlockedLevels);
   }

   @Test
   public void theKeySequenceWinsTheLevelAndABrokenOneDoesNot() {
      level(0, 0);
      Phone.resume();
      // This sequence has a 5 that the winning one below lacks, so the game keeps playing; with
      // score 0 against a target of 60, only the keys can end the level.
      Phone.press('0', '0', '4', '8', '5', '6', '1', '3');
      assertEquals("still playing", 9, Phone.screen());
      Phone.press('0', '0', '4', '8', '6', '1', '3');
      Phone.waitFor("level complete", () -> Phone.screen() == 19);
      assertEquals(1, GameCanvas.unlockedLevels);
   }
}
