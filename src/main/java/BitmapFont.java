/*
 * Draws text with a bitmap font whose glyphs are cut from one image, and holds pages of
 * pre-encoded strings that screens draw by id. load reads per-glyph atlas positions and widths, a
 * char map that gives each character a code, and the image; loadPages reads each page's offset
 * table and code bytes. Strings are byte arrays of codes: a non-negative code is a glyph index, -1
 * a space and -2 a newline. getGlyphs or encodeText produce codes, breakLines wraps them into line
 * offsets, and drawTextLines draws those lines with key-driven scrolling and a scrollbar, with
 * currentPage as the shared page selector.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   private static Image fontImage;
   /**
    * Per glyph code, the x of its cell in fontImage, read as unsigned; glyphOffsetY holds the
    * matching y.
    */
   private static byte[] glyphOffsetX;
   private static byte[] glyphOffsetY;
   private static byte[] glyphWidths;
   /**
    * Height of every glyph cell and of each text line.
    */
   private static byte lineHeight;
   /**
    * Advance used for codes past the width table, such as a masked space code of 255 when the font
    * has fewer than 255 glyphs.
    */
   private static byte defaultWidth;
   private static byte spacing;
   private static String charMap;
   /**
    * pageData[p] holds all code bytes of page p; pageOffsets[p][i] is where entry i starts, and
    * entry i ends where entry i + 1 starts.
    */
   private static byte[][] pageData;
   private static short[][] pageOffsets;
   /**
    * Indexed by alignOffset's mode: a shift of 31 gives no offset, 1 gives half the size and 0 the
    * full size.
    */
   private static int[] shifts = new int[]{31, 1, 0};
   /**
    * Page used by drawGlyphs, getLineBreaks and drawLines.
    */
   public static int currentPage = 0;

   /**
    * Reads name.def (an unsigned byte glyph count, then that many x offsets, y offsets and widths,
    * then line height, default width and spacing), then name.map, then /name.png.
    */
   public static final void load(String name) {
      try {
         DataInputStream stream;
         int count = (stream = openStream((new StringBuffer()).append(name).append(".def").toString())).readUnsignedByte();
         glyphOffsetX = readBytes(stream, count);
         glyphOffsetY = readBytes(stream, count);
         glyphWidths = readBytes(stream, count);
         lineHeight = stream.readByte();
         defaultWidth = stream.readByte();
         spacing = stream.readByte();
         // The stored spacing is read to keep the stream in step, then replaced by zero so glyphs
         // are placed with no gap.
         spacing = 0;
         stream.close();
         // Must follow the .def read, because loadCharMap stops after as many lines as glyphWidths
         // has entries.
         loadCharMap((new StringBuffer()).append(name).append(".map").toString());
         fontImage = Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
      } catch (Exception e) {
         // A failure leaves the fields read so far set and the rest unchanged.
         e.printStackTrace();
      }

   }

   // Reads little-endian UTF-16 characters until one line per glyph has been read.
   private static final void loadCharMap(String path) {
      DataInputStream stream = openStream(path);
      charMap = "";

      try {
         // Two leading bytes come before the first character and are not part of the map.
         stream.skip(2L);
         int lines = 0;

         while(lines < glyphWidths.length) {
            int low = stream.read();
            char c;
            if ((c = (char)((stream.read() & 255) << 8 | low & 255)) == '\n') {
               ++lines;
            }

            charMap = (new StringBuffer()).append(charMap).append(c).toString();
         }

         try {
            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Resources are looked up by absolute path through GameMidlet.instance's class, so the MIDlet
    * must already be constructed.
    */
   private static DataInputStream openStream(String path) {
      return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(path).toString()));
   }

   private static byte[] readBytes(DataInputStream stream, int count) throws IOException {
      byte[] bytes = new byte[count];
      stream.readFully(bytes);
      return bytes;
   }

   private static short[] readShorts(DataInputStream stream, int count) throws IOException {
      short[] values = new short[count];

      for(int i = 0; i < count; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }

   /**
    * An id of -1 draws nothing; any other id is resolved through getGlyphs on currentPage.
    */
   public static final void drawGlyphs(Graphics g, int id, int x, int y, int anchor) {
      if (id != -1) {
         drawAll(g, getGlyphs(id, currentPage), x, y, anchor);
      }
   }

   public static final void drawAll(Graphics g, byte[] chars, int x, int y, int anchor) {
      drawCodes(g, chars, 0, chars.length, x, y, anchor);
   }

   public static final void drawCodes(Graphics g, byte[] codes, int start, int end, int x, int y, int anchor) {
      try {
         // Bits 0 and 1 choose horizontal alignment and the higher bits vertical, both through
         // alignOffset: anchor 5 with a 40-pixel string and lineHeight 12 moves x back 20 and y
         // back 6.
         if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, measure(codes, start, end));
         }

         if (anchor >>> 2 != 0) {
            y += alignOffset(anchor >>> 2, lineHeight);
         }

         for(int i = start; i < end; ++i) {
            int prevX = x;
            int gap = spacing;
            // Masking turns -1 and -2 into 255 and 254, which fall past the glyph table when the
            // font has fewer glyphs, so they only advance x.
            int code = codes[i] & 255;
            int width = glyphWidth(code);
            if (code <= glyphWidths.length) {
               int height = lineHeight;
               int drawX = x + alignOffset(0, width);
               int drawY = y + alignOffset(0, height);
               // Clipping to the cell and shifting the whole atlas by the glyph's atlas position
               // shows only that glyph at drawX, drawY; 20 is TOP | LEFT.
               g.setClip(drawX, drawY, width, height);
               g.drawImage(fontImage, drawX - (glyphOffsetX[code] & 255), drawY - (glyphOffsetY[code] & 255), 20);
            }

            x = prevX + (gap + width);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Restores the full-screen clip, also after a caught exception.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * The page count comes from probing /t0, /t1 and so on until GameCanvas.resourceExists fails,
    * whatever prefix is given. Each page file holds an unsigned short count and that many offsets,
    * then an unsigned short length and that many code bytes.
    */
   public static final void loadPages(String prefix) {
      int count;
      for(count = 0; GameCanvas.resourceExists((new StringBuffer()).append("/t").append(count).toString()); ++count) {
      }

      pageOffsets = new short[count][];
      pageData = new byte[count][];

      for(int page = 0; page < count; ++page) {
         try {
            DataInputStream stream;
            pageOffsets[page] = readShorts(stream = openStream((new StringBuffer()).append(prefix).append(page).toString()), stream.readUnsignedShort());
            pageData[page] = readBytes(stream, stream.readUnsignedShort());
            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Masks to 0-255 so signed byte codes index correctly; values above the table length fall back
    * to defaultWidth.
    */
   private static int glyphWidth(int id) {
      if ((id &= 255) > glyphWidths.length) {
         return defaultWidth;
      } else {
         return glyphWidths[id];
      }
   }

   /**
    * Adds spacing after each glyph and removes the last gap: widths 4, 5 and 6 with spacing 1 give
    * 17. An empty range measures 0.
    */
   private static int measure(byte[] codes, int start, int end) {
      int total = 0;
      if (start < end) {
         byte gap = spacing;

         for(int i = start; i < end; ++i) {
            total += glyphWidth(codes[i]) + gap;
         }

         total -= gap;
      }

      return total;
   }

   public static final int getLineHeight() {
      return lineHeight;
   }

   /**
    * Mode 0 gives 0 for any non-negative size, mode 1 minus half the size and mode 2 minus the
    * full size.
    */
   private static int alignOffset(int mode, int size) {
      return -(size >>> shifts[mode]);
   }

   /**
    * Non-negative ids slice entry id of the page; -1 gives a lone space code; -2 and -3 join entry
    * 11 or 12 to entry 15 when music or vibration is on and 16 when off, with a space between; ids
    * of -10 or less take entry 0 of page -id - 10; other negative ids keep the lone space.
    */
   public static final byte[] getGlyphs(int id, int page) {
      byte[] result = id >= 0 ? slice(pageData[page], pageOffset(id, page), pageLength(id, page)) : new byte[]{-1};

      switch(id) {
      case -3:
         result = concat(slice(pageData[page], pageOffset(12, page), pageLength(12, page)), getGlyphs(Settings.vibrationEnabled ? 15 : 16, page), (byte)-1);
         break;
      case -2:
         result = concat(slice(pageData[page], pageOffset(11, page), pageLength(11, page)), getGlyphs(Settings.musicEnabled ? 15 : 16, page), (byte)-1);
         break;
      default:
         if (id <= -10) {
            int pageIndex = -id - 10;
            result = slice(pageData[pageIndex], pageOffset(0, pageIndex), pageLength(0, pageIndex));
         }
      }

      return result;
   }

   /**
    * Offsets are read as unsigned 16-bit, so positions up to 65535 work.
    */
   private static int pageOffset(int id, int page) {
      return pageOffsets[page][id] & 0xFFFF;
   }

   /**
    * Reads the offset of id + 1, so a page's table needs one more entry than it has strings.
    */
   private static int pageLength(int id, int page) {
      return pageOffset(id + 1, page) - pageOffset(id, page);
   }

   private static byte[] slice(byte[] source, int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(source, offset, result, 0, result.length);
      return result;
   }

   /**
    * Lengths 3 and 2 give a 6-byte result with the separator at index 3.
    */
   public static final byte[] concat(byte[] first, byte[] second, byte separator) {
      byte[] result = new byte[first.length + second.length + 1];
      System.arraycopy(first, 0, result, 0, first.length);
      result[first.length] = separator;
      System.arraycopy(second, 0, result, first.length + 1, second.length);
      return result;
   }

   public static short[] getLineBreaks(int id, int width) {
      // An id of -1 gives {0}, a table with no lines; otherwise entry id of currentPage is wrapped
      // to width.
      return id == -1 ? new short[1] : breakLines(pageData[currentPage], pageOffset(id, currentPage), pageOffset(id + 1, currentPage), width);
   }

   // Codes -2 mark a newline and -1 a space; returns the start offsets of the wrapped lines plus the end.
   public static short[] breakLines(byte[] codes, int start, int end, int width) {
      // Clears GameCanvas.frameState on every call, even when null is returned.
      GameCanvas.frameState = 0;
      if (codes != null && width != 0) {
         // A code adds at most two break entries, and so does the end.
         int[] breaks = new int[2 * (end - start) + 2];
         int lineStart = start;
         int lastSpace = start;
         int pos = start;
         int count = 0;

         for(; pos < end; ++pos) {
            if (codes[pos] == -2) {
               // At a newline, a line that is too wide is split at its last space before the
               // newline ends it.
               if (measure(codes, lineStart, pos) >= width) {
                  breaks[count++] = lineStart;
                  breaks[count++] = lastSpace + 1;
               } else {
                  breaks[count++] = lineStart;
               }

               lineStart = pos + 1;
               lastSpace = pos + 1;
            } else if (codes[pos] == -1) {
               // When the text up to this space no longer fits, the line closes and the next one
               // starts just after the previous space, so the word before this space moves down.
               if (measure(codes, lineStart, pos) >= width) {
                  breaks[count++] = lineStart;
                  lineStart = lastSpace + 1;
               }

               lastSpace = pos;
            }
         }

         // The tail after the last break is handled like a newline.
         if (measure(codes, lineStart, pos) >= width) {
            breaks[count++] = lineStart;
            breaks[count++] = lastSpace + 1;
         } else {
            breaks[count++] = lineStart;
         }

         // Line i spans lines[i] to lines[i + 1]; text that fits on one line gives {start, end}.
         short[] lines = new short[count + 1];

         for(int i = 0; i < count; ++i) {
            lines[i] = (short)breaks[i];
         }

         lines[count] = (short)end;
         return lines;
      } else {
         return null;
      }
   }

   public static int drawLines(Graphics g, short[] lines, int scrollIndex, int[] bounds, int align) {
      // Draws from currentPage's code bytes with alignment 5, which drawTextLines treats as
      // centered.
      return drawTextLines(g, pageData[currentPage], lines, scrollIndex, bounds, 5);
   }

   /**
    * bounds is {left, top, right, bottom}. Handles at most one up or down press per call, clearing
    * the key so it does not repeat, then draws the visible lines and, when not all fit, a
    * scrollbar. The caller must keep the returned scroll index and pass it back on the next frame.
    */
   public static int drawTextLines(Graphics g, byte[] textBytes, short[] lineOffsets,
         int scrollIndex, int[] bounds, int align) {
      if (lineOffsets != null && textBytes != null) {
         int visibleLines = (bounds[3] - bounds[1]) / lineHeight;
         // Centers the drawn block vertically: a 100-pixel box with lineHeight 12 fits 8 lines,
         // and 5 lines of text get (100 - 60) / 2 = 20 pixels of padding.
         int topPadding = (bounds[3] - bounds[1] - Math.min(visibleLines, lineOffsets.length - 1) * lineHeight) / 2;
         if (GameCanvas.keyStates[GameCanvas.KEY_UP]) {
            if (scrollIndex > 0) {
               --scrollIndex;
            }

            if (scrollIndex < 0) {
               scrollIndex = 0;
            }

            GameCanvas.keyStates[GameCanvas.KEY_UP] = false;
         } else if (GameCanvas.keyStates[GameCanvas.KEY_DOWN] && lineOffsets.length > visibleLines) {
            // Scrolling stops when the last line reaches the bottom: 20 lines in an 8-line box
            // allow indices 0 to 12.
            if (scrollIndex < lineOffsets.length - 1 - visibleLines) {
               ++scrollIndex;
            }

            if (visibleLines > lineOffsets.length) {
               scrollIndex = 0;
               visibleLines = lineOffsets.length - 1 - visibleLines;
            }

            GameCanvas.keyStates[GameCanvas.KEY_DOWN] = false;
         }

         if (scrollIndex < 0) {
            scrollIndex = 0;
         }

         for(int line = scrollIndex; line < scrollIndex + visibleLines; ++line) {
            if (line + 1 < lineOffsets.length) {
               int lineX = (bounds[2] + bounds[0]) / 2;
               int lineY = topPadding + bounds[1] + lineHeight * (line - scrollIndex);
               // Alignments 0 and 2 start at the top edge without padding; any other value becomes
               // 1, centered horizontally and padded.
               if (align == 0) {
                  lineX = bounds[0] + 2;
                  lineY = bounds[1] + lineHeight * (line - scrollIndex);
               } else if (align == 2) {
                  lineX = bounds[2] - 3;
                  lineY = bounds[1] + lineHeight * (line - scrollIndex);
               } else {
                  align = 1;
               }

               // The alignment doubles as drawCodes' anchor, so 0 places the line left of lineX's
               // edge rightward, 1 centers it on lineX and 2 ends it at lineX, all top-anchored.
               drawCodes(g, textBytes, lineOffsets[line] & 0xFFFF, lineOffsets[line + 1] & 0xFFFF, lineX, lineY, align);
            }
         }

         if (lineOffsets.length - 1 > visibleLines) {
            // The track runs between the two bars along the right screen edge.
            int trackHeight = GameCanvas.screenHeight - GameCanvas.barHeight - GameCanvas.barHeight;
            g.setClip(GameCanvas.screenWidth - 3, GameCanvas.barHeight, 3, GameCanvas.screenHeight - GameCanvas.barHeight - GameCanvas.barHeight);
            g.setColor(0x4E2B39);
            g.fillRect(GameCanvas.screenWidth - 3, GameCanvas.barHeight, 3, trackHeight);
            // One line's share of the track plus one: a 200-pixel track and 25 lines give 9, so
            // scroll index 3 puts the thumb 27 pixels down and 8 visible lines make it 72 tall.
            int step = trackHeight / (lineOffsets.length - 1);
            ++step;
            g.setColor(0xCB8B5C);
            g.fillRect(GameCanvas.screenWidth - 3, GameCanvas.barHeight + step * scrollIndex, 3, step * visibleLines);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         return scrollIndex;
      } else {
         return scrollIndex;
      }
   }

   // A character's code is the number of the char map line it appears on.
   public static final byte[] encodeText(String text) {
      byte[] codes = new byte[text.length()];

      try {
         nextChar:
         for(int i = 0; i < text.length(); ++i) {
            byte line = 0;
            // Spaces and carriage returns become -1 and newlines -2; other characters are searched
            // in the char map.
            if (text.charAt(i) == ' ') {
               codes[i] = -1;
            } else if (text.charAt(i) == '\n') {
               codes[i] = -2;
            } else {
               if (text.charAt(i) == '\r') {
                  codes[i] = -1;
               } else {
                  for(int j = 0; j < charMap.length(); ++j) {
                     if (charMap.charAt(j) == '\n') {
                        ++line;
                     }

                     if (charMap.charAt(j) == text.charAt(i)) {
                        codes[i] = line;
                        continue nextChar;
                     }

                     codes[i] = -1;
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return codes;
   }

   public static int pageCount() {
      // Valid only after loadPages.
      return pageOffsets.length;
   }
}
