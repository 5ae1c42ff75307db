/*
 * Starts free-play games from the menu and forces them to end by faking a full board, then checks
 * name entry and the six records tables. fullBoard lays an empty grid but sets filledCells to 100,
 * so the game ends on resume and the score decides between game over and name entry.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Jobs 7, 8, 9: free play, name entry, records. */
public class FreePlayTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   @Test
   public void freePlayIsClassicOrSpecialInThreeDifficulties() {
      Phone.go(0);
      Phone.choose(2);
      Phone.choose(34);
      Phone.choose(18);
      assertEquals(8, Phone.screen());
      assertEquals(-42, GameBoard.levelId);
      assertEquals("easy makes lines of 4", 4, GameBoard.lineLength);
      assertEquals("classic: no special balls", -1, GameBoard.specialChance);
      Phone.go(0);
      Phone.choose(2);
      Phone.choose(35);
      Phone.choose(20);
      assertEquals("hard makes lines of 6", 6, GameBoard.lineLength);
      // Integer division gives 13, the chance fullBoard writes directly, so the replay test can
      // tell that the special, hard settings came back.
      assertEquals("special balls come", 40 / 3, GameBoard.specialChance);
      assertEquals(0, GameBoard.timeLimit + GameBoard.targetScore);
   }

   static void fullBoard(long score) {
      Phone.board();
      GameBoard.filledCells = 100;
      GameBoard.score = score;
      GameBoard.specialChance = 13;
      GameBoard.lineLength = 6;
      Phone.resume();
   }

   @Test
   public void aScoreUnderTheTablesTenthEndsWithoutAName() {
      fullBoard(10);
      Phone.waitFor("game over", () -> Phone.screen() == 18);
      Phone.press(Phone.FIRE);
      assertEquals("play again", 8, Phone.screen());
      assertEquals("the same kind of game", 6, GameBoard.lineLength);
      assertEquals("with special balls", 40 / 3, GameBoard.specialChance);
   }

   @Test
   public void aHighScoreTakesANameAndGoesIntoItsPlaceInTheRecords() {
      fullBoard(75);
      Phone.waitFor("name entry", () -> Phone.screen() == 15);
      // Three letters are taken here; the UP, FIRE pair that follows is expected to remove the
      // last one, leaving two.
      Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.press(Phone.SOFT_LEFT);
      assertEquals("the records", 14, Phone.screen());
      ScoreRecord[][] records = Phone.get("records");
      // Table 5 is the one the records screen opens on after name entry, as the cursorCol check
      // below shows.
      ScoreRecord[] table = records[5];
      assertEquals("special, hard", 5, (int) Phone.<Integer>get("cursorCol"));
      byte[] letters = BitmapFont.getGlyphs(48, 0);
      assertArrayEquals("A, B, C, delete", new byte[] {letters[0], letters[1], -1, -1, -1, -1, -1, -1}, table[3].name);
      assertEquals(75, table[3].score);
      // 75 goes between 80 and 70, so it lands at index 3 and the entry that held 70 moves to
      // index 4, while the lowest row still holds 20.
      assertEquals(80, table[2].score);
      assertEquals("moved down", 70, table[4].score);
      assertArrayEquals(table[2].name, table[4].name);
      assertEquals(20, table[9].score);
   }

   @Test
   public void theRecordsTurnThroughSixTablesAndScroll() {
      Phone.go(0);
      Phone.choose(40);
      assertEquals(14, Phone.screen());
      Phone.press(Phone.LEFT);
      assertEquals(5, (int) Phone.<Integer>get("cursorCol"));
      // From column 0, LEFT wraps to 5, and two RIGHT presses go from 5 to 0 to 1.
      Phone.press(Phone.RIGHT, Phone.RIGHT);
      assertEquals(1, (int) Phone.<Integer>get("cursorCol"));
      int rows = Phone.get("visibleRows");
      Phone.press(Phone.UP);
      // With ten rows per table, UP from the top jumps the scroll to the last full page.
      assertEquals("up from the top shows the last", 10 - rows, (int) Phone.<Integer>get("scrollOffset"));
      Phone.press(Phone.DOWN);
      assertEquals(0, (int) Phone.<Integer>get("scrollOffset"));
   }
}
