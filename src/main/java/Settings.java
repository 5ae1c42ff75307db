/**
 * Global music and vibration toggles read by Sounds and BitmapFont's option labels.
 */
public final class Settings {
   public static boolean musicEnabled = false;
   public static boolean vibrationEnabled = true;
}
