/*
 * Generates placeholder resources for the game: a bitmap font sheet with its metrics and character
 * map, one packed text page, a packed table of sprites, frames and animations, flat-colour PNGs
 * and silent MIDI files. main runs the steps in a fixed order, and writeFont must come before
 * writeTexts because encode looks characters up in the glyphs string that writeFont fills.
 * writeSprites first records sprite regions in the info, sw and sh arrays. It then builds frames
 * and animations whose ids are their positions in the frames and anims lists, and serialises all
 * of it with DataOutputStream, so multi-byte values are big-endian shorts. Every file lands in OUT
 * through write or image.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the resources the game reads into src/main/resources: the font f (f.def, f.map, f.png),
 * the English text page t0, the sprite data ch, flat-colour placeholder images and silent MIDI.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
   /**
    * A relative path, so the tool must run from the project folder; main creates the folder if it
    * does not exist.
    */
   static final File OUT = new File("src/main/resources");

   /** Text ids of page t0; "\n" breaks a line. */
   static final String[] TEXTS = {
      /* 0 */ "English", "Level", "Free play", "Options", "About", "Help", "More games", "Exit",
      /* 8 */ "Continue", "Menu", "Back", "Music", "Vibration", "Difficulty", "Language", "on", "off", "",
      /* 18 */ "Easy", "Normal", "Hard", "Yes", "No", "Select", "Back", "Play",
      /* 26 */ "Lines 1.0\nMove the balls to make lines of one colour.\nPlaceholder art and silent sounds.",
      /* 27 */ "2 4 6 8: move the cursor.\n5: pick a ball, then pick a free cell it can reach along an open path.\n"
            + "A line of one colour clears and scores 1+2+...+n for n balls.\n"
            + "A move that clears nothing brings three new balls.\n"
            + "Left soft key: pause. Right soft key: save and go to the menu.",
      /* 28 */ "Enable music?", "", "", "", "",
      /* 33 */ "Free play", "Classic", "Special balls", "Adventure", "Target score:", "Time limit (s):",
      /* 39 */ "Make lines this long:", "Records", "Enter your name", "Paused",
      /* 43 */ "Cross ball", "Diagonal ball", "Joker", "Paint ball", "Rainbow ball",
      /* 48 */ "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u2190",
      /* 49 */ "When it clears, it also clears the balls of its colour in its row and column.",
      /* 50 */ "When it clears, it also clears the balls of its colour along both diagonals.",
      /* 51 */ "The joker joins a line of any colour.",
      /* 52 */ "When it clears, it paints its eight neighbours in its colour.",
      /* 53 */ "Pick it and it takes the colour it shows, then clears every ball of that colour.",
      /* 54 */ "Result", "Level complete!", "Level failed. Try again?", "Game over. Play again?", "Map",
      /* 59 */ "All levels complete!",
   };

   // Flat colours of the placeholder sheets.
   static final int WHITE = 0xFFFFFF, BOARD = 0x1E4D4D, DARK = 0x101820, ORANGE = 0xFF9A1F;
   /** Ball kinds 1..6 on sheets 2..7. */
   static final int[] KIND_COLOURS = {0xE03030, 0x30C040, 0x3070FF, 0xF0E030, 0xD040D0, 0x30E0E0};

   public static void main(String[] args) throws IOException {
      OUT.mkdirs();
      // The font goes first because writeTexts encodes every text against the glyph string this
      // step builds.
      writeFont();
      writeTexts();
      writeSprites();
      image("0.png", 16, 16, WHITE);
      image("1.png", 100, 100, BOARD);
      image("1b.png", 100, 100, 0x1E3F5D);
      image("1c.png", 100, 100, 0x3D2E5D);
      image("1d.png", 100, 100, 0x4D2E2E);
      // Sheets 2.png to 7.png take the six kind colours in order, so kind k lives on sheet k + 1,
      // the same mapping writeSprites uses.
      for (int k = 0; k < 6; k++) {
         image((k + 2) + ".png", 16, 16, KIND_COLOURS[k]);
      }
      image("8.png", 128, 160, DARK);
      image("9.png", 16, 16, ORANGE);
      image("splash.png", 128, 160, 0x2B0511);
      image("back.png", 128, 160, 0x3A2030);
      image("42.png", 128, 160, 0x2E4A2A);
      for (int i = 0; i < 5; i++) {
         write(i + ".mid", silentMidi());
      }
   }

   // ---------------------------------------------------------------- font and texts

   static String glyphs;

   /**
    * Builds the glyph string, lays the glyphs out in rows on a 256-pixel-wide sheet and draws them
    * in white. It then writes f.png, the one-byte-per-value metrics table f.def and the character
    * map f.map; a glyph's index in glyphs is its code in every other file.
    */
   static void writeFont() throws IOException {
      StringBuilder chars = new StringBuilder("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz<>");
      for (String text : TEXTS) {
         for (char c : text.toCharArray()) {
            // Checking the builder keeps each character once, in first-use order; space and
            // newline get no glyph because encode gives them their own negative codes.
            if (c != ' ' && c != '\n' && chars.indexOf(String.valueOf(c)) < 0) {
               chars.append(c);
            }
         }
      }
      glyphs = chars.toString();
      // ByteArrayOutputStream.write keeps only the low 8 bits, so count, every x, y and width and
      // the line height must each stay below 256; count must also stay at most 128, so that
      // encode's byte cast keeps every glyph index non-negative.
      int count = glyphs.length();
      Font font = new Font("DejaVu Sans", Font.BOLD, 9);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
      // Row height is ascent plus descent, without leading, and the same value is stored in f.def.
      int lineHeight = metrics.getAscent() + metrics.getDescent();
      int[] xs = new int[count], ys = new int[count], widths = new int[count];
      int x = 0, y = 0;
      for (int i = 0; i < count; i++) {
         // One extra pixel per glyph keeps neighbours on the sheet apart; the space advance gets
         // the same padding.
         widths[i] = metrics.charWidth(glyphs.charAt(i)) + 1;
         // Wraps before a glyph would pass x = 255, so x + width always fits in a byte; for
         // example, a 7-pixel glyph at x = 250 moves to x = 0 on the next row.
         if (x + widths[i] > 255) {
            x = 0;
            y += lineHeight;
         }
         xs[i] = x;
         ys[i] = y;
         x += widths[i];
      }
      // y is the top of the last row, so one more line height covers that row.
      BufferedImage sheet = new BufferedImage(256, y + lineHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = sheet.createGraphics();
      // With antialiasing off, each glyph pixel is either fully drawn or left transparent.
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      g.setColor(Color.WHITE);
      for (int i = 0; i < count; i++) {
         // drawString positions the baseline, so adding the ascent puts the glyph's top at the top
         // of its row.
         g.drawString(String.valueOf(glyphs.charAt(i)), xs[i], ys[i] + metrics.getAscent());
      }
      ImageIO.write(sheet, "png", new File(OUT, "f.png"));

      // f.def holds the count, then all x bytes, all y bytes and all width bytes, then the line
      // height, the space advance and a final zero byte.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bytes.write(count);
      for (int[] column : new int[][] {xs, ys, widths}) {
         for (int value : column) {
            bytes.write(value);
         }
      }
      bytes.write(lineHeight);
      bytes.write(metrics.charWidth(' ') + 1);
      bytes.write(0);
      write("f.def", bytes.toByteArray());

      bytes.reset();
      // FF FE is the UTF-16 little-endian byte order mark, which is why each character below is
      // written low byte first.
      bytes.write(0xFF);
      bytes.write(0xFE);
      // replace("", "\n") puts a newline before every character and at the end, so "ab" becomes
      // "\na\nb\n"; dropping the first character leaves each glyph followed by a newline, so line
      // i of the map is glyph i.
      for (char c : (glyphs.replace("", "\n").substring(1)).toCharArray()) {
         bytes.write(c & 255);
         bytes.write(c >> 8);
      }
      write("f.map", bytes.toByteArray());
   }

   /** The glyph codes of a text: a map line each, -1 for a space and -2 for a newline. */
   static byte[] encode(String text) {
      byte[] codes = new byte[text.length()];
      for (int i = 0; i < codes.length; i++) {
         char c = text.charAt(i);
         // writeFont adds every non-space character of TEXTS to glyphs, so for these texts indexOf
         // finds each character.
         codes[i] = (byte) (c == ' ' ? -1 : c == '\n' ? -2 : glyphs.indexOf(c));
      }
      return codes;
   }

   /**
    * Builds t0: a short count, then one start offset per text into the glyph bytes, then the total
    * length twice, then the glyph bytes themselves.
    */
   static void writeTexts() throws IOException {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(page);
      // The count includes the closing offset, so text i runs from offset i to offset i + 1; an
      // empty text such as id 17 gets two equal offsets.
      out.writeShort(TEXTS.length + 1);
      for (String text : TEXTS) {
         out.writeShort(data.size());
         data.write(encode(text));
      }
      out.writeShort(data.size());
      // A second copy of the total length is written just before the glyph bytes.
      out.writeShort(data.size());
      out.write(data.toByteArray());
      write("t0", page.toByteArray());
   }

   // ---------------------------------------------------------------- sprites, frames, animations

   static final int SPRITES = 129;
   /**
    * Holds the image sheet number and region size for each sprite id; any id that writeSprites
    * does not set keeps its 1 x 1 default on image 0.
    */
   static final int[] info = new int[SPRITES], sw = new int[SPRITES], sh = new int[SPRITES];
   /**
    * A frame is a flat list of {sprite, dx, dy} triples and an animation is a list of frame ids;
    * ids are list positions, so the order of the frame and anim calls fixes every id.
    */
   static final List<int[]> frames = new ArrayList<>();
   static final List<int[]> anims = new ArrayList<>();

   static void sprite(int id, int image, int width, int height) {
      info[id] = image;
      sw[id] = width;
      sh[id] = height;
   }

   /** A frame of parts {sprite, dx, dy, ...}; returns its id. */
   static int frame(int... parts) {
      frames.add(parts);
      return frames.size() - 1;
   }

   /** A sprite centred on the frame's origin. */
   static int centred(int id) {
      // Halves with integer division, which truncates toward zero, so an 8 x 8 ball sits at (-4,
      // -4) and a 9 x 6 paint ball at (-4, -3).
      return frame(id, -sw[id] / 2, -sh[id] / 2);
   }

   /** A 10 x 10 outline around the origin, in white or orange bars. */
   static int outline(boolean orange) {
      // White uses bars 4 and 11, orange uses bars 6 and 7: horizontal bars at y = -5 and 4 and
      // vertical bars at x = -5 and 4 form a square covering -5..4 on both axes.
      int h = orange ? 6 : 4, v = orange ? 7 : 11;
      return frame(h, -5, -5, h, -5, 4, v, -5, -5, v, 4, -5);
   }

   static void anim(int... frameIds) {
      anims.add(frameIds);
   }

   /**
    * Records the sprite regions, builds frame 0 (the background), then the per-kind ball frames,
    * the outlines and the overlays, then animations 0 to 23, and packs everything into ch.
    */
   static void writeSprites() throws IOException {
      for (int id = 0; id < SPRITES; id++) {
         // Every id first gets a 1 x 1 region of image 0, so the table has no gaps before the real
         // sprites overwrite their entries.
         sprite(id, 0, 1, 1);
      }
      sprite(0, 8, 128, 160);           // game background
      sprite(1, 1, 100, 100);           // the board, image 1
      sprite(2, 8, 101, 1);             // grid lines
      sprite(3, 8, 1, 101);
      sprite(4, 0, 10, 1);              // white and orange outline bars
      sprite(5, 0, 8, 8);               // fallback ball
      sprite(6, 9, 10, 1);
      sprite(7, 9, 1, 10);
      sprite(8, 0, 6, 1);               // state 1 cross
      sprite(9, 0, 1, 6);
      sprite(10, 0, 2, 2);              // state 2 corner dots
      sprite(11, 0, 1, 10);
      sprite(43, 0, 6, 9);              // selected joker, white and orange
      sprite(44, 9, 6, 9);
      // Per kind k (1..6), sheet k + 1: ball, small pending ball, joker, paint ball, shrinking sizes.
      int[] ball = {103, 113, 123, 118, 128, 108};
      int[] small = {101, 111, 121, 116, 126, 106};
      int[] joker = {60, 63, 61, 65, 64, 62};
      int[] paint = {38, 39, 37, 42, 40, 41};
      int[][] kindFrames = new int[7][];
      // The ball, small, joker and paint arrays give each kind's sprite ids in kind order 1..6,
      // and base ids 12..35 hold the four shrinking sizes, four per kind; for example, kind 3 uses
      // sheet 4 and sprites 20 to 23.
      for (int k = 1; k <= 6; k++) {
         int sheet = k + 1, base = 12 + (k - 1) * 4;
         sprite(ball[k - 1], sheet, 8, 8);
         sprite(small[k - 1], sheet, 4, 4);
         sprite(joker[k - 1], sheet, 6, 9);
         sprite(paint[k - 1], sheet, 9, 6);
         sprite(base, sheet, 10, 10);
         sprite(base + 1, sheet, 6, 6);
         sprite(base + 2, sheet, 4, 4);
         sprite(base + 3, sheet, 2, 2);
      }
      for (int d = 0; d < 10; d++) {
         sprite(67 + d, 0, 5, 7);       // score digits
         sprite(78 + d, 9, 5, 7);       // countdown digits
      }
      sprite(77, 0, 2, 7);              // clock colon
      sprite(89, 9, 8, 8);              // clock
      sprite(90, 0, 6, 6);              // map: unlocked level
      sprite(91, 9, 6, 6);              // map: selected level
      sprite(92, 0, 11, 10);            // soft-key marks
      sprite(93, 9, 11, 10);
      sprite(94, 0, 5, 10);

      // Frame 0 holds 24 parts: sprite 0 at (0, 0), the board at (14, 21), then for i = 0..10 a
      // horizontal line at y = 21 + 10i and a vertical line at x = 14 + 10i, which marks out 10 x
      // 10 cells.
      int[] background = new int[6 + 6 * 11];
      background[0] = 0;
      background[3] = 1;
      background[4] = 14;
      background[5] = 21;
      for (int i = 0; i <= 10; i++) {
         int p = 6 + i * 6;
         background[p] = 2;
         background[p + 1] = 14;
         background[p + 2] = 21 + 10 * i;
         background[p + 3] = 3;
         background[p + 4] = 14 + 10 * i;
         background[p + 5] = 21;
      }
      // Built before any other frame, so its id is 0.
      frame(background);
      for (int k = 1; k <= 6; k++) {
         int base = 12 + (k - 1) * 4;
         // For each kind, index 0 is the ball, 1 the small pending ball, and 2 to 5 the shrinking
         // sizes of 10, 6, 4 and 2 pixels.
         kindFrames[k] = new int[] {centred(ball[k - 1]), centred(small[k - 1]), centred(base),
               centred(base + 1), centred(base + 2), centred(base + 3)};
      }
      int white = outline(false), orange = outline(true);
      // The cross is a 6-wide bar at (-3, 0) with a 6-tall bar at (0, -3); the dots are four 2 x 2
      // squares at -4 and 2 on each axis.
      int cross = frame(8, -3, 0, 9, 0, -3);
      int dots = frame(10, -4, -4, 10, 2, -4, 10, -4, 2, 10, 2, 2);
      int whiteJoker = centred(43), orangeJoker = centred(44);

      // Animations 0-5 (pending ball growing) and 13-18 (selected ball) by kind, as the board picks them.
      int[] pendingKind = {2, 3, 5, 4, 6, 1};
      // Animation a shows kind pendingKind[a], so animation 2 is kind 5 and animation 5 is kind 1.
      for (int a = 0; a < 6; a++) {
         int[] f = kindFrames[pendingKind[a]];
         // Two ticks each of the small ball, the 4-pixel size and the full 8-pixel ball.
         anim(f[1], f[1], f[4], f[4], f[0], f[0]);
      }
      // 6-11: removal by kind.
      for (int a = 0; a < 6; a++) {
         int[] f = kindFrames[pendingKind[a]];
         // One tick each at 10, 8 (the ball), 6, 4 and 2 pixels.
         anim(f[2], f[0], f[3], f[4], f[5]);
      }
      anim(white, white, orange, orange);                                     // 12: cursor
      // Animations 13 to 18 use a different kind order, so 13 is kind 6 and 18 is kind 1; each
      // alternates two ticks of the ball with two ticks of the 10-pixel size.
      int[] selectedKind = {6, 2, 3, 5, 4, 1};
      for (int a = 0; a < 6; a++) {
         int[] f = kindFrames[selectedKind[a]];
         anim(f[0], f[0], f[2], f[2]);
      }
      // 19: state 5 shows the colour it takes when picked; ticks 1-3 kind 4, 4-6 kind 5 and so on.
      int[] bands = {4, 5, 3, 6, 2, 1};
      int[] rainbow = new int[18];
      for (int t = 0; t < 18; t++) {
         // Tick t uses band (t - 1) / 3, and tick 0 is treated as tick 18, so ticks 16, 17 and 0
         // all show kind 1.
         rainbow[t] = kindFrames[bands[((t == 0 ? 18 : t) - 1) / 3]][0];
      }
      anim(rainbow);
      anim(whiteJoker, orangeJoker);                                          // 20: selected joker
      anim(cross);                                                            // 21: state 1 overlay
      anim(dots);                                                             // 22: state 2 overlay
      anim(white, orange, white);                                             // 23: hint pulse

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // ch holds the sprite count, the image numbers, 2 * SPRITES zero bytes, the widths and
      // heights, then the frames as counted starts, counted part sprites and the part x and y
      // offsets, then the animations as counted starts and counted entries.
      out.writeShort(SPRITES);
      shorts(out, info);
      for (int i = 0; i < 2 * SPRITES; i++) {
         out.writeByte(0);                                                    // every region starts at 0,0
      }
      shorts(out, sw);
      shorts(out, sh);
      List<Integer> starts = new ArrayList<>(), parts = new ArrayList<>(), px = new ArrayList<>(), py = new ArrayList<>();
      for (int[] f : frames) {
         starts.add(parts.size());
         // Splits each frame's triples into parallel lists; the parts of frame i run from
         // starts[i] up to starts[i + 1].
         for (int p = 0; p < f.length; p += 3) {
            parts.add(f[p]);
            px.add(f[p + 1]);
            py.add(f[p + 2]);
         }
      }
      // The closing start gives the last frame an end too, so the part count of any frame is
      // starts[i + 1] - starts[i].
      starts.add(parts.size());
      counted(out, starts);
      counted(out, parts);
      // The offset lists have the same length as parts, so they carry no count of their own;
      // negative offsets are written as two's-complement shorts.
      shorts(out, px);
      shorts(out, py);
      List<Integer> animStarts = new ArrayList<>(), entries = new ArrayList<>();
      for (int[] a : anims) {
         animStarts.add(entries.size());
         for (int f : a) {
            // Bit 13 marks the entry as a frame and the low bits hold the frame id, so frame ids
            // must stay below 8192; frame 5 becomes 8197.
            entries.add(1 << 13 | f);                                          // kind 1: a frame
         }
      }
      animStarts.add(entries.size());
      counted(out, animStarts);
      counted(out, entries);
      write("ch", bytes.toByteArray());
   }

   static void shorts(DataOutputStream out, int[] values) throws IOException {
      for (int v : values) {
         // writeShort keeps only the low 16 bits, so each value must fit in a short.
         out.writeShort(v);
      }
   }

   static void shorts(DataOutputStream out, List<Integer> values) throws IOException {
      shorts(out, values.stream().mapToInt(Integer::intValue).toArray());
   }

   /** A count, then the values. */
   static void counted(DataOutputStream out, List<Integer> values) throws IOException {
      // For a starts list this count is one more than the number of frames or animations, because
      // of the closing start.
      out.writeShort(values.size());
      shorts(out, values);
   }

   // ---------------------------------------------------------------- images and sounds

   static void image(String name, int width, int height, int rgb) throws IOException {
      // TYPE_INT_RGB has no alpha channel, so every placeholder image is fully opaque.
      BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      ImageIO.write(img, "png", new File(OUT, name));
   }

   /**
    * A format 0 MIDI file with one track that holds an hour of silence. MicroEmulator closes a MIDI
    * player that reaches its end, so a short file would play only once.
    */
   static byte[] silentMidi() {
      return new byte[] {
         'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
         'M', 'T', 'r', 'k', 0, 0, 0, 13,
         0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,                     // 120 beats a minute
         (byte) 0xAA, (byte) 0x98, 0, (byte) 0xFF, 0x2F, 0,                    // 7200 beats, then end
      };
   }

   static void write(String name, byte[] data) throws IOException {
      // Overwrites any existing file, and try-with-resources closes the stream even when the write
      // fails.
      try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
         out.write(data);
      }
   }
}
