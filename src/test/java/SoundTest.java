/*
 * Starts the MIDlet with music on and reads Sounds' private players array to see which Player is
 * started. Vibration is caught by swapping MicroEmulator's Device for a proxy that records each
 * vibrate argument and forwards every call. clearALine lays four 1s on row 0 and moves the ball at
 * (4, 2) to (4, 0) to make five.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 13: menu music, sound effects and vibration. */
public class SoundTest {
   static final List<Object> vibrations = new ArrayList<>();

   static Player player(int index) {
      return Phone.<Player[]>get(Sounds.class, "players")[index];
   }

   /** Clears a line of five. */
   static void clearALine() {
      Phone.board("1111", "", "....1");
      Phone.resume();
      Phone.cursorTo(4, 2);
      Phone.press(Phone.FIRE);
      Phone.cursorTo(4, 0);
      Phone.press(Phone.FIRE);
   }

   @Test
   public void theMenuPlaysMusicAndAClearedLinePlaysItsSoundAndVibrates() {
      Phone.start();
      // The second FIRE answers yes to the music question.
      Phone.press(Phone.FIRE, Phone.FIRE);
      assertEquals("music on: the menu plays", Player.STARTED, player(0).getState());
      Phone.choose(3);
      assertNotEquals("other screens stop it", Player.STARTED, player(0).getState());
      Phone.go(0);
      assertEquals("and the menu plays it again", Player.STARTED, player(0).getState());
      Device device = DeviceFactory.getDevice();
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
         if (method.getName().equals("vibrate")) {
            vibrations.add(args[0]);
         }
         return method.invoke(device, args);
      }));
      clearALine();
      Phone.waitFor("the line's sound", () -> player(3).getState() == Player.STARTED);
      assertEquals("and vibrates", 500, vibrations.get(0));
      Settings.vibrationEnabled = false;
      clearALine();
      Phone.waitFor("the line's sound again", () -> player(3).getState() == Player.STARTED);
      Phone.idle();
      // idle lets the second clearing finish, so a vibration, had it come, would be in the list
      // before it is counted.
      assertEquals("unless vibration is off", 1, vibrations.size());
   }
}
