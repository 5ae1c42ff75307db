/*
 * Lays out boards with Phone.board, resumes them as saved games and moves balls with cursor keys,
 * then checks cells, score, filledCells and the waiting balls. Special balls are made by setting a
 * cell's state before resume, with states 1 to 5 used as the tests' names describe. Line length is
 * 5 unless a test sets it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: cursor, select, move along a free path, lines, score, new balls, special balls. */
public class PlayTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   @Test
   public void aMoveThatClearsNothingLandsTheNewBallsAndQueuesThreeMore() {
      Phone.board(
            "1.3",
            ".2.",
            "..a");
      Phone.resume();
      // Moving the 1 from (0, 0) to (2, 1) makes no line, so the waiting kind-1 ball at (2, 2)
      // lands: three balls plus one gives filledCells 4.
      Phone.move(0, 0, 2, 1);
      assertEquals("the ball left its cell", 0, Phone.kind(0, 0));
      assertEquals("and stands on the picked cell", 1, Phone.kind(2, 1));
      assertEquals("the waiting ball landed", 1, Phone.kind(2, 2));
      assertEquals(4, GameBoard.filledCells);
      assertEquals("three new balls wait", 3, Phone.pending());
      assertEquals(0, GameBoard.score);
   }

   /** A ball of kind 1 on sheet 2, and the clock on the last sheet, 9: mirrored, each keeps its sheet's colour. */
   @Test
   public void aMirroredSpriteIsDrawnFromItsOwnSheet() {
      Image image = Image.createImage(8, 8);
      Graphics g = image.getGraphics();
      int[] plain = new int[1], mirrored = new int[1];
      // Only pixel (0, 0) is read after each draw with anchor 20 (TOP | LEFT), so the check is on
      // the colour each sheet puts there.
      for (int sprite : new int[] {103, 89}) {
         SpriteData.drawSprite(g, sprite, 0, 0, 20, null, false);
         image.getRGB(plain, 0, 1, 0, 0, 1, 1);
         SpriteData.drawSprite(g, sprite, 0, 0, 20, null, true);
         image.getRGB(mirrored, 0, 1, 0, 0, 1, 1);
         assertEquals("sprite " + sprite, plain[0], mirrored[0]);
      }
   }

   @Test
   public void aBallFollowsAWindingPathButNeverCrossesBalls() {
      // Column 2 from row 0 to 3 and row 3 from column 0 to 2 wall in the top-left cells, so (3,
      // 0) cannot be reached from (0, 0).
      Phone.board(
            "1.2.",
            "3.2.",
            "..2.",
            "222.",
            "",
            ".....a");
      Phone.resume();
      Phone.move(0, 0, 3, 0);
      assertEquals("walled in: no move", 1, Phone.kind(0, 0));
      assertEquals("and the ball stays picked", 0, GameBoard.selX);
      assertEquals(1, Phone.pending());
      // With the ball still picked, one FIRE on (0, 2) moves it by (1, 0), (1, 1) and (1, 2); the
      // four 2s in column 2 stay under line length 5.
      Phone.cursorTo(0, 2);
      Phone.press(Phone.FIRE);
      Phone.idle();
      assertEquals("round the corners", 1, Phone.kind(0, 2));
      assertEquals(0, Phone.kind(0, 0));
   }

   /** At each line length, lines along a row, a column and both diagonals clear together. */
   @Test
   public void linesOfTheLineLengthClearInEveryDirectionAndScoreTriangularly() {
      for (int length = 4; length <= 7; length++) {
         Phone.board("", "", "", "", "", "", "", "", "", "6");
         for (int i = 0; i < length; i++) {
            GameBoard.grid[i][0].kind = 1;
            GameBoard.grid[9][2 + i].kind = 2;
            GameBoard.grid[i][2 + i].kind = 3;
            GameBoard.grid[8 - i][3 + i].kind = 4;
            if (i < length - 1) {
               GameBoard.grid[i][1].kind = 5;
            }
         }
         // One mover, four full lines and a row one short: for length 4 that is 1 + 16 + 3 = 20
         // balls.
         GameBoard.filledCells = 1 + 4 * length + length - 1;
         GameBoard.lineLength = length;
         Phone.resume();
         Phone.move(0, 9, 1, 9);
         int n = 4 * length;
         // Clearing n balls scores 1 + 2 + ... + n; for length 4, n = 16 gives 136.
         assertEquals("score for " + n + " balls", n * (n + 1) / 2, GameBoard.score);
         assertEquals(length, GameBoard.filledCells);
         for (int i = 0; i < length - 1; i++) {
            assertEquals("a line one short stays", 5, Phone.kind(i, 1));
         }
         assertEquals(0, Phone.kind(0, 0) + Phone.kind(9, 2) + Phone.kind(0, 2) + Phone.kind(8, 3));
      }
   }

   /** Lays out the rows with a special ball of the given state at (2, 5), and moves (4, 9) to (4, 5). */
   static void completeALineThroughASpecialBall(int state, String... rows) {
      Phone.board(rows);
      // The state goes on whatever ball the rows place at (2, 5), and moving the 1 from (4, 9)
      // fills (4, 5) to make five in row 5.
      GameBoard.grid[2][5].state = (short) state;
      Phone.resume();
      Phone.move(4, 9, 4, 5);
   }

   @Test
   public void theCrossBallClearsItsColourInItsRowAndColumn() {
      completeALineThroughASpecialBall(1,
            "..1....1..",
            "..2.......",
            "",
            "",
            "",
            "1111....13",
            "",
            "",
            "",
            "..1.1.....");
      // The line fills (0, 5) to (4, 5), and the cross through (2, 5) then also clears the 1s at
      // (2, 0), (2, 9) and (8, 5).
      assertEquals(0, Phone.kind(2, 0) + Phone.kind(2, 9) + Phone.kind(8, 5) + Phone.kind(4, 5));
      assertEquals("another colour stays", 2, Phone.kind(2, 1));
      assertEquals(3, Phone.kind(9, 5));
      assertEquals("off its row and column", 1, Phone.kind(7, 0));
   }

   @Test
   public void theDiagonalBallClearsItsColourAlongBothDiagonals() {
      completeALineThroughASpecialBall(2,
            "..1.......",
            "......2...",
            ".....1....",
            "1.........",
            "",
            "1111......",
            "",
            "1.........",
            "",
            "....1.....");
      assertEquals(0, Phone.kind(5, 2) + Phone.kind(0, 7) + Phone.kind(0, 3) + Phone.kind(4, 5));
      assertEquals("another colour stays", 2, Phone.kind(6, 1));
      assertEquals("off its diagonals", 1, Phone.kind(2, 0));
   }

   @Test
   public void theJokerJoinsALineOfAnyColour() {
      completeALineThroughASpecialBall(3,
            "",
            "",
            "",
            "",
            "",
            "2242......",
            "",
            "",
            "",
            "....2.....");
      // The joker at (2, 5) joins four 2s into a line of 5, scoring 15, and with no other balls
      // the board is left empty.
      assertEquals(15, GameBoard.score);
      assertEquals(0, GameBoard.filledCells);
      // Waits over five seconds on the empty board before a key, and the cursor still moves from 4
      // to 5.
      Phone.sleep(5500);
      Phone.press(Phone.RIGHT);
      assertEquals("an empty board left idle still plays", 5, GameBoard.cursorX);
   }

   @Test
   public void thePaintBallRecoloursItsNeighboursAndTheirNewLineClearsToo() {
      completeALineThroughASpecialBall(4,
            "",
            "",
            "",
            "",
            "12221.....",
            "1111......",
            ".333......",
            "",
            "",
            "....1.....");
      // Painting the 2s above the paint ball makes row 4 five 1s, a line that clears; the three
      // painted in row 6 stay, short of 5.
      for (int x = 0; x < 5; x++) {
         assertEquals("row 4 painted, then cleared", 0, Phone.kind(x, 4));
      }
      for (int x = 1; x < 4; x++) {
         assertEquals("row 6 painted", 1, Phone.kind(x, 6));
      }
   }

   @Test
   public void theRainbowBallTakesAColourWhenPickedAndClearsEveryBallOfIt() {
      Phone.board(
            "1.2.3.4.5.",
            "..........",
            "6.1.2.3.4.",
            "..........",
            "5.6.......",
            "..........",
            "a");
      // Each colour 1 to 6 starts with two balls on the board, which the count below relies on to
      // tell a cleared colour from one left alone.
      GameBoard.grid[0][0].state = 5;
      Phone.resume();
      Phone.press(Phone.FIRE);
      Phone.idle();
      int[] left = new int[7];
      for (int x = 0; x < 10; x++) {
         for (int y = 0; y < 10; y++) {
            left[Phone.kind(x, y)]++;
         }
      }
      int gone = 0;
      for (int k = 1; k <= 6; k++) {
         assertTrue("a colour is all gone or all there", left[k] == 0 || left[k] >= 2);
         gone += left[k] == 0 ? 1 : 0;
      }
      assertEquals("one colour went", 1, gone);
      assertEquals("after the pick, new balls come", 3, Phone.pending());
   }

   @Test
   public void nearAFullBoardOnlyAsManyNewBallsComeAsThereAreFreeCells() {
      String[] rows = new String[10];
      for (int y = 0; y < 10; y++) {
         StringBuilder row = new StringBuilder();
         for (int x = 0; x < 10; x++) {
            // (x + 2y) mod 6 gives neighbouring cells different kinds along rows, columns and
            // diagonals, so no line forms.
            row.append((char) ('1' + (x + 2 * y) % 6));
         }
         rows[y] = row.toString();
      }
      // Row 9 keeps a 4 at (8, 9) and a waiting ball at (0, 9), leaving (0, 9), (1, 9) and (9, 9)
      // empty: 97 balls.
      rows[9] = "b." + rows[9].substring(2, 8) + "4.";
      Phone.board(rows);
      Phone.resume();
      Phone.move(8, 9, 9, 9);
      // After the move the waiting ball lands, making 98, so only (1, 9) and (8, 9) are free for
      // new balls.
      assertEquals(98, GameBoard.filledCells);
      assertEquals("two free cells, two new balls", 2, Phone.pending());
      assertEquals(9, Phone.screen());
   }
}
