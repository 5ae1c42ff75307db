/*
 * Shared helpers for reading resource streams and for the anchor and clip arithmetic SpriteData
 * uses. offsetX and offsetY turn Graphics anchor bits into offsets: HCENTER (1) or VCENTER (2)
 * moves back half the size, RIGHT (8) or BOTTOM (32) the full size, and anything else gives zero.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Util {
   public static DataInputStream openStream(String path) {
      return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(path).toString()));
   }

   public static byte[] readBytes(DataInputStream stream, int count) throws IOException {
      byte[] bytes = new byte[count];
      stream.readFully(bytes);
      return bytes;
   }

   public static short[] readShorts(DataInputStream stream, int count) throws IOException {
      short[] values = new short[count];

      for(int i = 0; i < count; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }

   public static int offsetX(int size, int anchor) {
      if ((anchor & 1) == 1) {
         return -(size >>> 1);
      } else {
         return (anchor & 8) == 8 ? -size : 0;
      }
   }

   public static int offsetY(int size, int anchor) {
      if ((anchor & 2) == 2) {
         return -(size >>> 1);
      } else {
         return (anchor & 32) == 32 ? -size : 0;
      }
   }

   /**
    * clip is {left, top, right, bottom}; the clip is only set when the region, cut to the screen,
    * has positive width and height, otherwise the previous clip stays.
    */
   public static void applyClip(Graphics g, int[] clip) {
      if (min(clip[2], GameCanvas.screenWidth) > positive(clip[0], 0) && min(clip[3], GameCanvas.screenHeight) > positive(clip[1], 0)) {
         g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
      }
   }

   private static int min(int a, int b) {
      return a < b ? a : b;
   }

   private static int positive(int value, int unused) {
      return value > 0 ? value : 0;
   }

   public static int abs(int value) {
      return value > 0 ? value : -value;
   }

   /**
    * Maps a signed byte to 0-255: -56 becomes 200, while 0 to 127 are unchanged.
    */
   public static short toUnsigned(int value) {
      return (short) (value + (value >= 0 ? 0 : 256));
   }
}
