/*
 * Tests help and about texts through the running game, and line breaking directly. The first test
 * picks menu entries and presses keys through Phone, and reads the scroll position from
 * GameCanvas.frameState. The second breaks a two-paragraph text at width 60, then checks where
 * each line starts and that each line fits.
 */
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: help and about texts, wrapped and scrolling. */
public class TextTest {
   @BeforeClass
   public static void start() {
      Phone.startAtMenu();
   }

   @Test
   public void helpScrollsLineByLineAndAboutOpens() {
      Phone.choose(5);
      assertEquals("help", 2, Phone.screen());
      short[] lines = Phone.get("frameData");
      // lines ends with a closing offset, so lines.length - 1 is the line count; it must exceed
      // (145 - 15) / line height, or the key presses below would have nothing to scroll.
      assertTrue("more lines than fit", lines.length - 1 > (145 - 15) / BitmapFont.getLineHeight());
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(2, GameCanvas.frameState);
      Phone.press(Phone.UP);
      // Two downs then one up leave 1, so each press moves the top of the text by exactly one
      // line.
      assertEquals(1, GameCanvas.frameState);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, Phone.screen());
      Phone.choose(4);
      assertEquals("about", 1, Phone.screen());
      assertEquals("a new text starts at the top", 0, GameCanvas.frameState);
   }

   /**
    * Reaches the private measure(codes, start, end) by reflection and unboxes the width it
    * returns.
    */
   static int width(byte[] codes, int start, int end) throws Exception {
      Method measure = BitmapFont.class.getDeclaredMethod("measure", byte[].class, int.class, int.class);
      measure.setAccessible(true);
      return (Integer) measure.invoke(null, codes, start, end);
   }

   @Test
   public void textWrapsAtSpacesWithinTheWidthAndBreaksAtNewlines() throws Exception {
      String text = "one two three four\nfive six seven eight nine ten eleven";
      byte[] codes = BitmapFont.encodeText(text);
      short[] lines = BitmapFont.breakLines(codes, 0, codes.length, 60);
      assertEquals(codes.length, lines[lines.length - 1]);
      boolean newline = false;
      for (int i = 0; i + 1 < lines.length; i++) {
         int start = lines[i], end = lines[i + 1];
         assertTrue("a line starts after a space or newline", start == 0 || codes[start - 1] < 0);
         newline |= start == text.indexOf("five");
         int last = end - 1;
         // A line may end with the space or newline code it broke at; that code is left out of the
         // measured range, so only the visible glyphs must fit under 60.
         assertTrue("fits: " + text.substring(start, end), width(codes, start, codes[last] < 0 ? last : end) < 60);
      }
      assertTrue("a line starts after the newline", newline);
      assertTrue("wrapped", lines.length > 4);
   }
}
