/*
 * Drives the level map and the intros after it through Phone, which starts the MIDlet once for the
 * class and presses keys on the display thread. Each test sets GameCanvas.unlockedLevels before it
 * opens the map, because the map's starting pick and its upper bound both follow that field.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the level map, level intros, the special-ball intro, play. */
public class AdventureTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   @Test
   public void theMapOffersTheUnlockedLevelsAndTheIntroLeadsIntoPlay() {
      GameCanvas.unlockedLevels = 1;
      Phone.go(0);
      Phone.choose(36);
      assertEquals("the map", 13, Phone.screen());
      assertEquals("the highest unlocked level is picked", 1, GameCanvas.selectedLevel);
      // UP is refused past level 1, and of the two DOWN presses the second stays at 0, so the pick
      // is clamped at both ends rather than wrapping.
      Phone.press(Phone.UP);
      assertEquals("no further than unlocked", 1, GameCanvas.selectedLevel);
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(0, GameCanvas.selectedLevel);
      Phone.press(Phone.FIRE);
      assertEquals("the level intro", 16, Phone.screen());
      Phone.press(Phone.FIRE);
      assertEquals("level 1 has no special ball: play", 8, Phone.screen());
      assertTrue(GameBoard.running);
      assertEquals(0, GameBoard.levelId);
      assertEquals(4, GameBoard.lineLength);
      assertEquals(120, GameBoard.timeLimit);
      assertEquals(60, GameBoard.targetScore);
      assertEquals("five balls", 5, GameBoard.filledCells);
      assertEquals("three to come", 3, Phone.pending());
   }

   @Test
   public void aLevelWithASpecialBallIntroducesIt() {
      GameCanvas.unlockedLevels = 1;
      Phone.go(13);
      // The first FIRE opens the intro of level 1, the highest unlocked one, and the second leads
      // to the special-ball intro instead of play.
      Phone.press(Phone.FIRE, Phone.FIRE);
      assertEquals("the special-ball intro", 17, Phone.screen());
      Phone.press(Phone.FIRE);
      assertEquals(8, Phone.screen());
      assertEquals("its special balls come", 1, GameBoard.forcedKind);
      assertEquals(30, GameBoard.specialChance);
   }
}
