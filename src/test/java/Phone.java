import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host in this JVM, as the README's start
 * command does in a window, and works it through the canvas as a player would.
 */
final class Phone {
   /**
    * Key codes the canvas takes for the arrows, fire and the two soft keys.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** Starts GameMidlet (extra arguments follow its name) and waits for its first screen, the language list. */
   static void start(String... extra) {
      // Five fixed arguments, then the extra ones after the MIDlet's name.
      final String[] args = new String[5 + extra.length];
      System.arraycopy(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160", "GameMidlet"}, 0, args, 0, 5);
      System.arraycopy(extra, 0, args, 5, extra.length);
      // On its own thread, since Headless.main runs the host while this thread drives it.
      new Thread(() -> Headless.main(args)).start();
      // screen() reads GameCanvas's fields, so the instance must exist first.
      waitFor("the language screen", () -> GameCanvas.instance != null && screen() == 10);
   }

   /** Starts the MIDlet and answers the first run's questions: English, no music. */
   static void startAtMenu() {
      start();
      press(FIRE);
      waitFor("the music question", () -> screen() == 3);
      press(SOFT_RIGHT);
      waitFor("the main menu", () -> screen() == 0);
   }

   /** A private static field of GameCanvas. */
   static <T> T get(String name) {
      return get(GameCanvas.class, name);
   }

   /** A private static field. */
   @SuppressWarnings("unchecked")
   static <T> T get(Class<?> owner, String name) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         // null as target, since the field is static.
         return (T) field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int screen() {
      return Phone.<Integer>get("currentScreen");
   }

   /** Runs r on the display's thread, between two frames, and waits for it. */
   static void ui(Runnable r) {
      CountDownLatch done = new CountDownLatch(1);
      // callSerially runs r on the display thread between paints, so game fields are not changed
      // mid-frame.
      Display.getDisplay(GameMidlet.instance).callSerially(() -> {
         try {
            r.run();
         } finally {
            done.countDown();
         }
      });
      try {
         // Fails if r has not run within five seconds.
         assertTrue("the display thread runs", done.await(5, TimeUnit.SECONDS));
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   /** Presses each key on the canvas and lets a few frames pass. */
   static void press(int... keys) {
      for (int key : keys) {
         ui(() -> GameCanvas.instance.keyPressed(key));
         // 80 ms lets a few frames take in the key.
         sleep(80);
      }
   }

   static void go(int screen) {
      ui(() -> GameCanvas.changeScreen(screen));
   }

   /** On a menu screen: moves the cursor down to the entry with text id item and picks it. */
   static void choose(int item) {
      int[] items = get("menuItems");
      int row = 0;
      // Text ids sit at even indexes, so row r is at index 2r; an id not listed runs past the end
      // and throws.
      while (items[row * 2] != item) {
         row++;
      }
      // Rereads the cursor after each press until it stands on the row.
      for (int i = Phone.<Integer>get("cursorRow"); i != row; i = Phone.<Integer>get("cursorRow")) {
         press(DOWN);
      }
      press(FIRE);
   }

   /**
    * Lays out a saved game from rows of cells: 1-6 a ball of that kind, a-f a new ball of that kind
    * about to land on an empty cell, anything else empty. Missing cells are empty. Line length 5,
    * free play, no special balls, no clock, no target; change GameBoard's fields, then resume().
    */
   static void board(String... rows) {
      go(0);
      // The grid is indexed [x][y], while rows are given by y.
      GameBoard.grid = new Cell[10][10];
      GameBoard.filledCells = 0;
      for (int y = 0; y < 10; y++) {
         for (int x = 0; x < 10; x++) {
            char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '.';
            // Kind 0 is an empty cell; a letter leaves the cell empty with a ball queued on it.
            GameBoard.grid[x][y] = new Cell((short) (c >= '1' && c <= '6' ? c - '0' : 0), (short) 0);
            if (c >= '1' && c <= '6') {
               GameBoard.filledCells++;
            } else if (c >= 'a' && c <= 'f') {
               GameBoard.grid[x][y].setQueued((short) (c - 'a' + 1), (short) 0);
            }
         }
      }
      GameBoard.lineLength = 5;
      GameBoard.levelId = -42;
      GameBoard.specialChance = -1;
      GameBoard.forcedKind = 0;
      GameBoard.timeLimit = 0;
      GameBoard.targetScore = 0;
      GameBoard.score = 0;
      GameBoard.phase = 0;
      GameBoard.holding = false;
      GameBoard.selX = GameBoard.selY = -1;
      GameBoard.cursorX = GameBoard.cursorY = 0;
      // The clock starts now, so elapsed time starts at 0.
      GameBoard.startTime = System.currentTimeMillis();
   }

   /** Saves the game laid out by board() and continues it from the main menu. */
   static void resume() {
      ui(() -> {
         // Saving before showing the menu makes it offer Continue, text id 8.
         GameCanvas.saveGame();
         GameCanvas.changeScreen(0);
      });
      choose(8);
      waitFor("the game", () -> screen() != 0);
   }

   /** Picks the ball at (fromX, fromY), then the cell (toX, toY), and waits for the board to settle. */
   static void move(int fromX, int fromY, int toX, int toY) {
      cursorTo(fromX, fromY);
      press(FIRE);
      cursorTo(toX, toY);
      press(FIRE);
      idle();
   }

   static void cursorTo(int x, int y) {
      while (GameBoard.cursorX != x) {
         press(GameBoard.cursorX < x ? RIGHT : LEFT);
      }
      while (GameBoard.cursorY != y) {
         press(GameBoard.cursorY < y ? DOWN : UP);
      }
   }

   /** Waits until balls stop moving, clearing and landing: reads the phase between two frames. */
   static void idle() {
      waitFor("the board to settle", () -> {
         int[] phase = new int[1];
         // Reads phase on the display thread so it is not caught mid-frame.
         ui(() -> phase[0] = GameBoard.phase);
         return phase[0] == 0;
      });
   }

   static short kind(int x, int y) {
      return GameBoard.grid[x][y].kind;
   }

   static int pending() {
      int count = 0;
      for (Cell[] column : GameBoard.grid) {
         for (Cell cell : column) {
            count += cell.pending ? 1 : 0;
         }
      }
      return count;
   }

   static void waitFor(String what, BooleanSupplier condition) {
      // Eight seconds before the wait fails.
      long end = System.currentTimeMillis() + 8000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         sleep(20);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
