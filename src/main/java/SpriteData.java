/*
 * Loads a binary sprite bank and draws three nested levels from it: sprites, which are rectangles
 * cut from one of ten images /0.png to /9.png; frames, which are lists of positioned parts; and
 * animations, which are lists of frame or animation entries chosen by the global tick. load must
 * run before any drawing. Part and animation entries pack a kind in the bits above the low 13 and
 * an id in those 13, so frames and animations can refer to each other recursively.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {
   private static short[] spriteInfo;
   private static byte[] spriteX;
   private static byte[] spriteY;
   private static short[] spriteWidth;
   private static short[] spriteHeight;
   /**
    * Frame f uses parts frameStarts[f] to frameStarts[f + 1], so the table holds one more entry
    * than there are frames; animStarts works the same way over animFrames.
    */
   private static short[] frameStarts;
   private static short[] partData;
   private static short[] partX;
   private static short[] partY;
   private static short[] animStarts;
   private static short[] animFrames;
   public static Image[] images;
   /**
    * Global clock that drawAnimFrame reads to choose frames.
    */
   public static int tick = 0;

   /**
    * The file holds a sprite count and five per-sprite arrays, a frame count and frame starts, a
    * part count and three part arrays, an animation count and animation starts, then a count and
    * the animation entries. Images that fail to load stay null; any other failure is rethrown
    * unchecked.
    */
   public static void load(String path) {
      try {
         DataInputStream stream;
         short spriteCount = (stream = Util.openStream(path)).readShort();
         System.out.println((new StringBuffer()).append("Sub cnt ").append(spriteCount).toString());
         spriteInfo = Util.readShorts(stream, spriteCount);
         spriteX = Util.readBytes(stream, spriteCount);
         spriteY = Util.readBytes(stream, spriteCount);
         spriteWidth = Util.readShorts(stream, spriteCount);
         spriteHeight = Util.readShorts(stream, spriteCount);
         short frameCount = stream.readShort();
         System.out.println((new StringBuffer()).append("Frame cnt ").append(frameCount).toString());
         frameStarts = Util.readShorts(stream, frameCount);
         short partCount = stream.readShort();
         partData = Util.readShorts(stream, partCount);
         partX = Util.readShorts(stream, partCount);
         partY = Util.readShorts(stream, partCount);
         short animCount = stream.readShort();
         System.out.println((new StringBuffer()).append("Anim cnt ").append(animCount).toString());
         animStarts = Util.readShorts(stream, animCount);
         animFrames = Util.readShorts(stream, stream.readShort());
         stream.close();
         images = new Image[10];

         for(int i = 0; i < 10; ++i) {
            try {
               images[i] = Image.createImage((new StringBuffer()).append("/").append(i).append(".png").toString());
            } catch (Exception e) {
               System.out.println((new StringBuffer()).append("Img f ").append(i).toString());
               e.printStackTrace();
            }
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }

   }

   private static short getWidth(int spriteId) {
      return spriteWidth[spriteId];
   }

   public static void drawSprite(Graphics g, int spriteId, int x, int y, int anchor, int[] clipRegion, boolean mirrored) {
      if (spriteId != -1) {
         // Atlas positions are stored as bytes and read unsigned, so they range from 0 to 255.
         short srcX = Util.toUnsigned(spriteX[spriteId]);
         short srcY = Util.toUnsigned(spriteY[spriteId]);
         short width = getWidth(spriteId);
         short height = spriteHeight[spriteId];
         x += Util.offsetX(width, anchor);
         y += Util.offsetY(height, anchor);
         // With a region, the clip is set to that region when it is on screen and then narrowed to
         // the sprite's rectangle.
         if (clipRegion == null) {
            g.setClip(x, y, width, height);
         } else {
            Util.applyClip(g, clipRegion);
            g.clipRect(x, y, width, height);
         }

         // Low 13 bits hold the image index, the high bits the transform.
         int imageIndex = spriteInfo[spriteId] & 0x1FFF;
         int transform = spriteInfo[spriteId] >> 13;
         if (g.getClipWidth() > 0) {
            // XOR with 2 toggles Sprite.TRANS_MIRROR; drawing is skipped when the clip is empty.
            g.drawRegion(images[imageIndex], srcX, srcY, width, height, mirrored ? (transform ^ 2) : transform, x, y, 20);
         }

      }
   }

   public static void drawFrame(Graphics g, int frameId, int x, int y, boolean flipHorizontal, int[] clipRegion) {
      if (frameId != -1) {
         short endPart = frameStarts[frameId + 1];

         for(int part = frameStarts[frameId]; part < endPart; ++part) {
            // Resets the clip for each part because drawing a sprite narrows it; clipRegion must
            // not be null.
            g.setClip(clipRegion[0], clipRegion[1], clipRegion[2] - clipRegion[0], clipRegion[3] - clipRegion[1]);
            int partPosX = x + partX[part];
            int partPosY = y + partY[part];
            // Low 13 bits hold the id, the high bits the kind: 0 sprite, 1 frame, 2 animation.
            int id = partData[part] & 0x1FFF;
            int kind;
            if ((kind = partData[part] >> 13) == 0) {
               short width = getWidth(id);
               if (flipHorizontal) {
                  // Mirrors a sprite about x: with x 100, offset 10 and width 20 it spans 110 to
                  // 130 normally and 70 to 90 when flipped.
                  partPosX = x - partX[part] - width;
               }

               drawSprite(g, id, partPosX, partPosY, 20, clipRegion, flipHorizontal);
            } else if (kind == 1) {
               drawFrame(g, id, partPosX, partPosY, flipHorizontal, clipRegion);
            } else if (kind == 2) {
               drawAnim(g, id, partPosX, partPosY, 0, flipHorizontal, clipRegion);
            }
         }

      }
   }

   public static void drawAnim(Graphics g, int animId, int x, int y, int startTime, boolean mirrored, int[] clipRegion) {
      // Draws with start time 0 and one tick per frame.
      drawAnimFrame(g, animId, x, y, 0, 1, mirrored, clipRegion);
   }

   public static void drawAnimFrame(Graphics g, int animId, int x, int y, int startTime, int frameDuration, boolean mirrored, int[] clipRegion) {
      int start = animStarts[animId];
      int length = animLength(animId);
      // Start 40, length 4, tick 10, start time 0 and duration 1 give entry 40 + 10 % 4 = 42. Kind
      // 1 entries are frames and kind 2 nested animations; other kinds draw nothing.
      int frameIndex = start + (tick - startTime) / frameDuration % length;
      short entry = animFrames[frameIndex];
      int id = entry & 0x1FFF;
      int kind;
      if ((kind = entry >> 13) == 1) {
         drawFrame(g, id, x, y, mirrored, clipRegion);
      } else {
         if (kind == 2) {
            drawAnim(g, id, x, y, 0, mirrored, clipRegion);
         }

      }
   }

   private static int animLength(int animId) {
      return animStarts[animId + 1] - animStarts[animId];
   }

   public static final boolean isExpired(int animId, int startTick, int unused) {
      int length = animLength(23);
      return Util.abs(tick - startTick) >= length << 1;
   }

   public static final boolean isFinished(int animId, int unused) {
      // True once the tick's magnitude reaches the animation's entry count.
      return Util.abs(tick) >= animLength(animId);
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
