/*
 * Runs the game's loading screen once, then checks that a board is the screen and that the single
 * text page, the board sheet and every sound player are in place.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
   @Test
   public void loadingScreenLoadsEverythingAndReachesTheLanguageList() {
      Phone.start();
      assertTrue("a board is the screen", GameCanvas.instance instanceof GameBoard);
      assertEquals("one text page", 1, BitmapFont.pageCount());
      // Text id 9 of the generated page is "Menu", so the glyphs stored for it must match the word
      // encoded now.
      assertEquals("font and texts", BitmapFont.encodeText("Menu").length, BitmapFont.getGlyphs(9, 0).length);
      assertNotNull("the board sheet", SpriteData.images[1]);
      javax.microedition.media.Player[] players = Phone.get(Sounds.class, "players");
      for (javax.microedition.media.Player player : players) {
         assertNotNull("every sound loads", player);
      }
   }
}
