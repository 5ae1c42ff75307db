import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 13: menu music and sound effects. */
public class SoundTest {
   static Player player(int index) {
      return Phone.<Player[]>get(Sounds.class, "players")[index];
   }

   @Test
   public void theMenuPlaysMusicAndAClearedLinePlaysItsSound() {
      Phone.start();
      Phone.press(Phone.FIRE, Phone.FIRE);
      assertEquals("music on: the menu plays", Player.STARTED, player(0).getState());
      Phone.choose(3);
      assertNotEquals("other screens stop it", Player.STARTED, player(0).getState());
      Phone.board("1111", "", "....1");
      Phone.resume();
      Phone.cursorTo(4, 2);
      Phone.press(Phone.FIRE);
      Phone.cursorTo(4, 0);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the line's sound", () -> player(3).getState() == Player.STARTED);
   }
}
