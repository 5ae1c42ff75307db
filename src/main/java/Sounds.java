/*
 * Plays one of five MIDI tracks loaded from /0.mid to /4.mid, with an optional vibration.
 * loadPlayers must run first; play frees the other players before restarting the chosen one from
 * its beginning, and release frees all five.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sounds {
   private static final Player[] players = new Player[5];
   /**
    * Vibration milliseconds per sound index; zero means none, so only indices 1 to 3 vibrate.
    */
   private static final int[] vibrateDurations = new int[]{0, 500, 500, 500, 0};

   public static void loadPlayers() {
      for(int i = 0; i < 5; ++i) {
         try {
            InputStream stream = GameMidlet.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".mid").toString());
            (players[i] = Manager.createPlayer(stream, "audio/midi")).realize();
         } catch (Exception e) {
         }
      }

   }

   public static void play(int index) {
      if (index >= 0) {
         Player player;
         int value;
         if (Settings.musicEnabled && (player = players[index]) != null) {
            // A player that is already started gets released and restarted too.
            value = player.getState() != Player.STARTED ? index : -1;

            int i;
            for(i = 0; i < 5; ++i) {
               if (i != value) {
                  try {
                     players[i].deallocate();
                  } catch (Exception e) {
                  }
               }
            }

            try {
               player.prefetch();
            } catch (Exception e) {
            }

            try {
               player.setMediaTime(0L);
            } catch (Exception e) {
            }

            try {
               player.start();
            } catch (Exception e) {
            }
         }

         // Vibration depends only on its own setting, so it still runs when music is off or the
         // track did not load.
         if (Settings.vibrationEnabled) {
            try {
               if ((value = vibrateDurations[index]) != 0) {
                  Display.getDisplay(GameMidlet.instance).vibrate(value);
               }
            } catch (Exception e) {
            }
         }
      }

   }

   public static void release() {
      for(int i = 0; i < 5; ++i) {
         try {
            players[i].deallocate();
         } catch (Exception e) {
         }
      }

   }
}
