/*
 * Checks the main menu through Phone: the screen each entry opens, and how the cursor wraps and
 * scrolls once a saved game adds an eighth entry.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: the main menu. */
public class MenuTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   @Test
   public void eachEntryOpensItsScreen() {
      // Pairs of a text id and the screen its entry must open.
      int[][] entries = {{36, 13}, {2, 11}, {40, 14}, {3, 6}, {5, 2}, {4, 1}, {7, 7}};
      for (int[] entry : entries) {
         Phone.go(0);
         Phone.choose(entry[0]);
         assertEquals("entry " + entry[0], entry[1], Phone.screen());
      }
      // menuItems holds two ints per entry with the text id first, so 14 ints are seven entries.
      assertEquals("no more games without MoreGamesOn", 14, ((int[]) Phone.get("menuItems")).length);
   }

   @Test
   public void upAndDownWrapAndScroll() {
      Phone.go(0);
      Phone.press(Phone.UP);
      assertEquals("up from the top wraps to the end", 6, (int) Phone.<Integer>get("cursorRow"));
      Phone.press(Phone.DOWN);
      assertEquals(0, (int) Phone.<Integer>get("cursorRow"));

      Phone.board();
      // Saving a game and reopening the menu adds an entry, which overflows the seven visible
      // rows.
      Phone.ui(() -> {
         GameCanvas.saveGame();
         GameCanvas.changeScreen(0);
      });
      assertEquals("eight entries, seven shown", 7, (int) Phone.<Integer>get("visibleRows"));
      // Six presses reach row 6, still on the first page; the seventh reaches row 7 and scrolls by
      // one.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals(0, (int) Phone.<Integer>get("scrollOffset"));
      Phone.press(Phone.DOWN);
      assertEquals("the list scrolls", 1, (int) Phone.<Integer>get("scrollOffset"));
      assertEquals(7, (int) Phone.<Integer>get("cursorRow"));
      Phone.press(Phone.DOWN);
      assertEquals("past the end wraps to the top", 0, (int) Phone.<Integer>get("cursorRow"));
      assertEquals(0, (int) Phone.<Integer>get("scrollOffset"));
      Phone.press(Phone.UP);
      assertEquals(7, (int) Phone.<Integer>get("cursorRow"));
      assertEquals(1, (int) Phone.<Integer>get("scrollOffset"));
      Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
      assertEquals("scrolls back up", 0, (int) Phone.<Integer>get("scrollOffset"));
      // Removes the save so the menu goes back to seven entries.
      GameCanvas.deleteRecord("qlines.save");
   }
}
