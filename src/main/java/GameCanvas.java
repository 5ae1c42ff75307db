import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas/controller that handles input, rendering, persistence and
 * UI flow.
 *
 * <p>This class manages simple menus, game lifecycle (start/load/save),
 * RMS persistence of settings/scores/savegames and drawing of the
 * various UI screens.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Per-key pressed flags indexed by the KEY_* constants.
   */
  public static boolean[] keyStates = { false, false, false, false, false, false, false };
  /**
   * Key index constants used to index {@link #keyStates} for named controls.
   * <p>
   * Mapping of aliases to comments:
   * <ul>
   *   <li>KEY_UP = 0 // Up </li>
   *   <li>KEY_DOWN = 1 // Down </li>
   *   <li>KEY_LEFT = 2 // Left </li>
   *   <li>KEY_RIGHT = 3 // Right </li>
   *   <li>KEY_FIRE = 4 // Fire/Action </li>
   *   <li>KEY_SELECT = 5 // Select / menu confirm </li>
   *   <li>KEY_BACK = 6 // Back / cancel </li>
   * </ul>
   */
  public static int KEY_UP = 0, KEY_DOWN = 1, KEY_LEFT = 2, KEY_RIGHT = 3, KEY_FIRE = 4, KEY_SELECT = 5, KEY_BACK = 6;
  private static long IMAGE_INTERVAL_MS = 3000L;
  private static long lastImageTime = 0L;
  /**
   * Singleton instance of the canvas for global access.
   */
  public static GameCanvas instance;
  private boolean ready;
  /**
   * Current physical screen width in pixels (may be updated at runtime).
   */
  public static int screenWidth, screenHeight;
  /**
   * Number of keys of {@link #cheatCode} matched so far.
   */
  protected static short cheatIndex = 0;
  /**
   * Key codes of the sequence tracked by {@link #cheatIndex} (order-sensitive).
   */
  protected static int[] cheatCode = { '0','0','4','8','6','1','3' };
  /**
   * Current screen identifier (index into {@link #screenTable}).
   */
  private static int currentScreen = 0;
  /**
   * Optional background image for the current screen.
   */
  private static Image backgroundImage;
  /**
   * Screen definitions. Each entry holds the screen type, title id, bottom
   * left and right label ids, background image number, back target, select
   * target, text id and menu list id.
   */
  private static short[][] screenTable =
  {
  { 0, 9, 23, 7, -1, 7, -1, -1, 0 },
  { 2, 4, -1, 9, -1, 0, -1, 26 },
  { 2, 5, -1, 9, -1, 0, -1, 27 },
  { 2, 11, 21, 22, -1, 0, 0, 28 },
  { -1, -1, -1, -1, -1, -1, -1, -1 },
  { -2, -1, -1, -1, -1, -1, -1, -1 },
  { 0, 3, 23, 10, -1, 0, -1, -1, 2 },
  { 2, 7, 21, 22, -1, 0, -1, 7 },
  { -3, -1, -1, -1, -1, -1, -1 },
  { -3, -1, -1, -1, -1, -1, -1 },
  { 0, 14, 23, -1, -1, -1, -1, -1, -1 },
  { 0, 33, 23, 24, -1, 0, 0, -1, 3 },
  { 0, 13, 23, 24, -1, 11, 11, -1, 4 },
  { 4, -1, -1, -1, 42, 0, 16, -1, -1, -1 },
  { 7, 40, 9, -1, -1, -1, 0, -1, -1, -1 },
  { 6, 41, 21, -1, -1, -1, 14, -1, -1 },
  { 5, 1, 25, 9, -1, 0, 8, -1, -1 },
  { 5, 45, 25, -1, -1, -1, 8, -1, -1 },
  { 2, 54, 21, 9, -1, 0, 8, 57 },
  { 2, 54, 58, 9, -1, 0, 13, 55 },
  { 2, 54, 21, 22, -1, 0, 16, 56 },
  { 2, 54, 9, 58, -1, 13, 0, 59 }
  };
  /**
   * Pre-made menu item id lists referenced by {@link #screenTable}.
   */
  private static int[][] menuLists =
  {
  { 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7 },
  { 8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7 },
  { -2, -1, -3, -1, 14, -1 },
  { 34, 12, 35, 12 },
  { 18, 8, 19, 8, 20, 8 }
  };
  private static int visibleRows = 0, rowCount = 0, colCount = 0;
  private static int cursorRow = 0, cursorCol = 0, scrollOffset = 0;
  private static int[] menuItems;
  private static int listTop = 0;
  private static int topTitleId = 0, bottomLeftId = 0, bottomRightId = 0;
  private static short[] frameData;
  private static byte[] frameBytes;
  /**
   * State returned by the text drawing routines for the current screen.
   */
  public static int frameState = 0;
  /**
   * Height in pixels of UI bars.
   */
  public static int barHeight = 15;
  private static int progressMax = 0;
  private static Cell[] pieces;
  private static final int[][] mapPoints =
  {
  { 55, 139 },
  { 42, 139 },
  { 30, 137 },
  { 20, 131 },
  { 15, 124 },
  { 28, 110 },
  { 41, 104 },
  { 57, 109 },
  { 71, 111 },
  { 82, 106 },
  { 56, 88 },
  { 41, 88 },
  { 26, 87 },
  { 11, 83 },
  { 31, 77 },
  { 49, 73 },
  { 61, 69 },
  { 70, 62 },
  { 84, 60 },
  { 94, 55 },
  { 67, 46 },
  { 72, 38 },
  { 70, 29 },
  { 64, 23 },
  { 54, 23 }
  };
  /**
   * Index of the highest unlocked level.
   */
  public static int unlockedLevels = 0;
  /**
   * Currently selected level index (0-based).
   */
  public static int selectedLevel = 0;
  protected static short levelSlot;
  protected static int specialChance;
  /**
   * Level definitions. Entry 0 is the number of pieces shown, entry 2 the
   * piece kind, entries 3 and 4 are the numbers shown on the level intro.
   */
  protected static final int[][] levelTable =
  {
  { 4, -1, 0, 120, 60, 0 },
  { 4, 30, 1, 180, 130, 120, 0 },
  { 4, 30, 2, 180, 130, 120, 0 },
  { 4, 30, 3, 180, 130, 120, 0 },
  { 4, 30, 4, 180, 130, 120, 0 },
  { 4, 15, 5, 180, 130, 120, 0 },
  { 4, 40, 0, 240, 200, 180, 0 },
  { 4, 20, 0, 240, 200, 180, 0 },
  { 5, -1, 0, 180, 100, 120, 0 },
  { 5, 40, 0, 240, 250, 180, 0 },
  { 5, 40, 0, 280, 275, 180, 0 },
  { 5, 20, 0, 280, 300, 180, 0 },
  { 5, 20, 0, 300, 325, 200, 0 },
  { 5, 20, 0, 300, 350, 200, 0 },
  { 5, 13, 0, 340, 375, 220, 0 },
  { 5, 13, 0, 340, 400, 240, 0 },
  { 6, -1, 0, 310, 200, 250, 0 },
  { 6, 40, 0, 240, 275, 180, 0 },
  { 6, 40, 0, 260, 300, 200, 0 },
  { 6, 20, 0, 280, 325, 220, 0 },
  { 6, 20, 0, 280, 350, 220, 0 },
  { 6, 13, 0, 280, 375, 220, 0 },
  { 6, 13, 0, 290, 400, 230, 0 },
  { 7, 40, 0, 310, 425, 250, 0 },
  { 7, -1, 0, 360, 250, 300, 0 }
  };

  private static boolean suppressMusic = false;

  // Viewport
  protected static int[] viewport;
  private static byte[] pendingCode =
  { -1, -1, -1, -1, -1, -1, -1, -1 };
  private static ScoreRecord[][] records = new ScoreRecord[6][10];
  private static int pendingLength = 0;
  private static long lastAnimTime = 0L;
  private static int pieceMode = 1;
  private static int pieceX = screenWidth + 10;

  /**
   * Draw a small grid used by the input UI.
   *
   * @param g graphics context
   * @param startX left x coordinate of grid
   * @param startY top y coordinate of grid
   * @param width total width to use
   * @param height total height to use
   */
  private static void drawGrid(Graphics g, int startX, int startY, int width, int height)
  {
    g.setClip(startX, startY, width, height);
    int cellWidth = (width / colCount) - 2;
    int cellHeight = height / rowCount;
    for (int row = 0; row < rowCount; row++)
    {
      for (int col = 0; col < colCount; col++)
      {
        if ((row * 6) + col < 26)
        {
          drawCell(g, startX + (cellWidth + 2) * col, startY + (cellHeight * row), (row == cursorRow) && (col == cursorCol), cellWidth, BitmapFont.getGlyphs(48, BitmapFont.currentPage), (row * 6) + col);
        }
      }
    }
    drawCell(g, (startX + (cellWidth + 2) * (colCount - 1)), (startY + (cellHeight * (rowCount - 1))), (rowCount - 1 == cursorRow) && (colCount - 1 == cursorCol), cellWidth, BitmapFont.getGlyphs(48, BitmapFont.currentPage), BitmapFont.getGlyphs(48, BitmapFont.currentPage).length - 1);
  }

  /**
   * Draw a single selectable cell shown in menus.
   *
   * @param g graphics context
   * @param startX left x coordinate in pixels
   * @param startY top y coordinate in pixels
   * @param highlighted whether this cell is focused
   * @param width width in pixels
   * @param data array containing the character byte to render
   * @param charIndex index of the character inside {@code data}
   */
  private static void drawCell(Graphics g, int startX, int startY, boolean highlighted, int width, byte[] data, int charIndex)
  {
    g.setClip(startX, startY, width, barHeight);
    g.setColor(highlighted ? 0xCB8B5C : 0x4E2B39);
    g.fillRect(startX, startY, width, barHeight);
    g.setColor(highlighted ? 0xE9C290 : 0xA55B4E);
    g.drawRect(startX, startY, width - 1, barHeight - 1);
    BitmapFont.drawCodes(g, data, charIndex, charIndex + 1, startX + (width / 2), startY + (barHeight / 2), 5);
  }

  // Callback hooks

  /**
   * Called for each loading step of the splash screen.
   *
   * @param step index of the loading step
   */
  public void onSplashStep(int step)
  {
  }

  /**
   * Called when a level is selected by the user.
   *
   * @param level selected level index
   */
  public void onLevelSelected(int level)
  {
  }

  /**
   * Called when the canvas is hidden while the overlay screen is active.
   */
  public void onLeaveOverlay()
  {
  }

  /**
   * Called when entering a custom overlay screen.
   */
  public void onEnterOverlay()
  {
  }
  // End callbacks

  /**
   * Construct the game canvas and start the rendering thread.
   * Initializes internal tables and default state.
   */
  public GameCanvas()
  {
    byte[] emptyName = { -1, -1, -1, -1, -1, -1, -1, -1 };
    for (int i = 0; i < 6; i++)
    {
      for (int j = 0; j < 10; j++)
      {
        records[i][j] = new ScoreRecord(this, emptyName, 0);
      }
    }
    instance = this;
    setFullScreenMode(true);
    new Thread(this).start();
  }

  /**
   * Main paint method invoked by MIDP to render the current frame.
   * The implementation switches between different per-screen draw and
   * input-handling subroutines encoded in {@link #screenTable}.
   *
   * @param g Graphics context used for drawing
   */
  protected void paint(Graphics g)
  {
    try
    {
      if (!ready)
      {
        return;
      }
      if (screenTable[currentScreen][0] == -3)
      {
        drawOverlay(g);
        return;
      }

      // Special screen handling
      // Splash
      if (screenTable[currentScreen][0] == -1)
      {
        switch (cursorRow)
        {
        case 0:
          BitmapFont.load("f");
          cursorRow++;
          break;
        case 1:
          BitmapFont.loadPages("t");
          cursorRow++;
          break;
        default:
          // Steps 0 and 1 load the font and track, steps 2 through progressMax + 1 call
          // onSplashStep, and the step after that leaves the splash. With progressMax 6 this is
          // eight steps, finishing when cursorRow reaches 8.
          if (cursorRow > progressMax + 1)
          {
            if (recordExists("qlines.save.opt"))
            {
              loadOptions();
              // Returning players with music on are asked the music question (screen 3) again.
              if (Settings.musicEnabled)
              {
                changeScreen(3);
              }
              else
              {
                changeScreen(0);
              }
            }
            else
            {
              // With no options record (first run), every table is filled with the same default
              // name and scores 100 down to 10 (10 * (10 - j)), and then the language screen
              // opens.
              byte[] reset =
              { 26, 25, 21, 10, 35, 14, -1, -1 };
              for (int i = 0; i < 6; i++)
              {
                for (int j = 0; j < 10; j++)
                {
                  // each record needs its own name buffer, names are copied between records
                  records[i][j].name = new byte[reset.length];
                  System.arraycopy(reset, 0, records[i][j].name, 0, reset.length);
                  records[i][j].score = 10 * (10 - j);
                }
              }
              changeScreen(10);
            }
          }
          else
          {
            instance.onSplashStep(cursorRow - 2);
            cursorRow++;
          }
          break;
        }
      }
      // Slideshow
      else if (screenTable[currentScreen][0] == -2)
      {
        try
        {
          // Takes the real display size here; run() starts with a fixed 128x160.
          screenWidth = instance.getWidth();
          screenHeight = instance.getHeight();

          String path = "/l" + cursorRow + ".png";
          long now = System.currentTimeMillis();
          // Shows /l0.png, /l1.png, ... one every IMAGE_INTERVAL_MS. changeScreen zeroes
          // lastImageTime, so the first image loads at once. The first missing image throws and
          // ends the slideshow at screen 4.
          if (now - lastImageTime > IMAGE_INTERVAL_MS)
          {
            backgroundImage = Image.createImage(path);
            cursorRow++;
            lastImageTime = now;
          }
        } catch (Exception ex)
        {
          changeScreen(4);
          handleAction();
        }
      }
      // Menu
      else if (screenTable[currentScreen][0] == 0)
      {
        if (keyStates[KEY_UP])
        {
          keyStates[KEY_UP] = false;
          // Moving up from the top visible row scrolls the list. At the very top it wraps to the
          // last row and scrolls to show the end of the list.
          if (cursorRow <= scrollOffset)
          {
            if (scrollOffset > 0)
            {
              scrollOffset--;
              cursorRow--;
            }
            else
            {
              cursorRow = rowCount - 1;
              scrollOffset = Math.max(rowCount - visibleRows, 0);
            }
          }
          else
          {
            cursorRow--;
          }
        }
        else if (keyStates[KEY_DOWN])
        {
          keyStates[KEY_DOWN] = false;
          // Moving down inside the visible window moves only the cursor. At the window's bottom
          // edge it scrolls, and past the last row it wraps to the top.
          if (cursorRow < visibleRows + scrollOffset - 1)
          {
            if (cursorRow < rowCount - 1)
            {
              cursorRow++;
            }
            else
            {
              cursorRow = 0;
            }
          }
          else
          {
            if (scrollOffset < (rowCount - visibleRows))
            {
              scrollOffset++;
              cursorRow++;
            }
            else
            {
              cursorRow = 0;
              scrollOffset = 0;
            }
          }
        }
        handleAction();
      }
      // Records
      else if (screenTable[currentScreen][0] == 7)
      {
        if (keyStates[KEY_RIGHT])
        {
          scrollOffset = 0;
          cursorCol++;
          if (cursorCol > 5)
          {
            // Wraps across the 6 score tables.
            cursorCol -= 6;
          }
          keyStates[KEY_RIGHT] = false;
        }
        else if (keyStates[KEY_LEFT])
        {
          scrollOffset = 0;
          cursorCol--;
          if (cursorCol < 0)
          {
            cursorCol += 6;
          }
          keyStates[KEY_LEFT] = false;
        }
        else if (keyStates[KEY_UP])
        {
          scrollOffset--;
          if (scrollOffset < 0)
          {
            // Wraps the top visible record between 0 and 10 - visibleRows.
            scrollOffset = 10 - visibleRows;
          }
          keyStates[KEY_UP] = false;
        }
        else if (keyStates[KEY_DOWN])
        {
          scrollOffset++;
          if (scrollOffset > 10 - visibleRows)
          {
            scrollOffset = 0;
          }
          keyStates[KEY_DOWN] = false;
        }
        handleAction();
      }
      // Level Map
      else if (screenTable[currentScreen][0] == 4)
      {
        // On the map, down goes to lower levels and up to higher ones, limited to
        // 0..unlockedLevels.
        if (keyStates[KEY_DOWN] && selectedLevel > 0)
        {
          selectedLevel--;
          keyStates[KEY_DOWN] = false;
        }
        if (keyStates[KEY_UP] && selectedLevel < unlockedLevels)
        {
          selectedLevel++;
          keyStates[KEY_UP] = false;
        }
        handleAction();
      }
      // Input
      else if (screenTable[currentScreen][0] == 6)
      {
        if (keyStates[KEY_FIRE])
        {
          keyStates[KEY_FIRE] = false;
          // The bottom-right cell deletes the last character.
          if ((cursorRow == rowCount - 1) && (cursorCol == colCount - 1))
          {
            if (pendingLength > 0)
            {
              // pendingLength can equal the buffer length after 8 characters, so the write is
              // skipped there and only the count drops.
              if (pendingLength < pendingCode.length)
              {
                pendingCode[pendingLength] = -1;
              }
              pendingLength--;
            }
          }
          else if (pendingLength < pendingCode.length)
          {
            pendingCode[pendingLength] = BitmapFont.getGlyphs(48, BitmapFont.currentPage)[(cursorRow * 6) + cursorCol];
            pendingLength++;
          }
        }
        else
        {
          // Left from the delete cell jumps to the last character of its row: row 4 gives 26 - 24
          // - 1 = 1.
          if ((cursorRow == rowCount - 1) && (cursorCol == colCount - 1) && keyStates[KEY_LEFT])
          {
            keyStates[KEY_LEFT] = false;
            cursorCol = (26 - (cursorRow * 6)) - 1;
          }
          else
          {
            if (keyStates[KEY_LEFT])
            {
              keyStates[KEY_LEFT] = false;
              cursorCol--;
              if (cursorCol < 0)
              {
                cursorCol = colCount - 1;
              }
            }
            if (keyStates[KEY_RIGHT])
            {
              keyStates[KEY_RIGHT] = false;
              cursorCol++;
              if (cursorCol >= colCount)
              {
                cursorCol = 0;
              }
            }
            if (keyStates[KEY_UP])
            {
              keyStates[KEY_UP] = false;
              cursorRow--;
              if (cursorRow < 0)
              {
                cursorRow = rowCount - 1;
              }
            }
            if (keyStates[KEY_DOWN])
            {
              keyStates[KEY_DOWN] = false;
              cursorRow++;
              if (cursorRow >= rowCount)
              {
                cursorRow = 0;
              }
            }

            // Positions past character 25 snap onto the delete cell, so the cursor never rests on
            // an empty cell.
            if ((cursorRow * 6) + cursorCol >= 26)
            {
              cursorRow = rowCount - 1;
              cursorCol = colCount - 1;
            }
          }
          handleAction();
        }
      }
      else
      {
        handleAction();
      }
      // Draw screen
      drawScreen(g);
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Worker thread that performs initial resource loading and drives the main
   * game loop by repeatedly requesting canvas repaints.
   */
  public void run()
  {
    // When the MoreGamesOn property is "true", the first two menus get the extra pair (6, 22),
    // whose target opens the site URL.
    String moreGamesOn = GameMidlet.instance.getAppProperty("MoreGamesOn");
    boolean found = (moreGamesOn == null) ? false : moreGamesOn.equals("true");
    if (found)
    {
      menuLists = new int[][]
        {
        { 36, 13, 2, 11, 40, 14, 3, 6, 6, 22, 5, 2, 4, 1, 7, 7 },
        { 8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 6, 22, 5, 2, 4, 1, 7, 7 },
        { -2, -1, -3, -1, 14, -1 },
        { 34, 12, 35, 12 },
        { 18, 8, 19, 8, 20, 8 }
        };
    }
    else
    {
      menuLists = new int[][]
        {
        { 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7 },
        { 8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7 },
        { -2, -1, -3, -1, 14, -1 },
        { 34, 12, 35, 12 },
        { 18, 8, 19, 8, 20, 8 }
        };
    }
    try
    {
      // A short pause before the fixed 128x160 layout is set and the splash screen (5) starts.
      Thread.sleep(100);
    } catch (Exception exception)
    {
    }


    screenWidth = 128;
    screenHeight = 160;

    viewport = new int[]
      {
      0, 0, screenWidth, screenHeight
      };

    changeScreen(5);
    // paint() draws nothing until this point, so no frame uses the tables before they are set.
    ready = true;
    do
    {
      // Every update happens inside paint(); this loop only asks for a frame about every 10 ms.
      repaint();
      try
      {
        Thread.sleep(10L);
      } catch (Exception exception)
      {
      }
    } while (true);
  }

  /**
   * Key releases are ignored.
   *
   * @param keyCode the key code released
   */
  protected void keyReleased(int keyCode)
  {
  }

  /**
   * Handle key press events. Updates {@link #keyStates} and tracks the
   * key sequence in {@link #cheatCode}.
   *
   * @param keyCode the pressed key code
   */
  protected void keyPressed(int keyCode)
  {
    // cheatIndex counts consecutive matching key codes. Any other key resets it to 0, and it stops
    // growing at the sequence length.
    if (cheatIndex < cheatCode.length && keyCode == cheatCode[cheatIndex])
    {
      cheatIndex++;
    }
    else
    {
      cheatIndex = 0;
    }
    // Besides the numeric keys, codes 1..7 with either sign are taken as direction, fire, select
    // and back codes.
    if (keyCode == KEY_NUM6 || Math.abs(keyCode) == 4)
    {
      keyStates[KEY_RIGHT] = true;
    }
    else if (keyCode == KEY_NUM4 || Math.abs(keyCode) == 3)
    {
      keyStates[KEY_LEFT] = true;
    }
    else if (keyCode == KEY_NUM2 || Math.abs(keyCode) == 1)
    {
      keyStates[KEY_UP] = true;
    }
    else if (keyCode == KEY_NUM8 || Math.abs(keyCode) == 2)
    {
      keyStates[KEY_DOWN] = true;
    }
    else if (!(keyCode == KEY_NUM9 || keyCode == KEY_NUM3 || keyCode == KEY_NUM1 || keyCode == KEY_NUM7 || keyCode == KEY_POUND || keyCode == KEY_NUM0))
    {
      if (keyCode == KEY_NUM5 || Math.abs(keyCode) == 5)
      {
        keyStates[KEY_FIRE] = true;
      }
      else if (Math.abs(keyCode) == 6)
      {
        keyStates[KEY_SELECT] = true;
      }
      else if (Math.abs(keyCode) == 7)
      {
        keyStates[KEY_BACK] = true;
      }
    }
  }

  /**
   * Change to a target screen id. Handles background images, automatic
   * screen transitions and state resets required by each screen type.
   *
   * @param targetScreen screen id to activate
   */
  public static void changeScreen(int targetScreen)
  {
    // Clears every key flag so the press that caused this transition is not handled again on the
    // new screen.
    for (int i = 0; i < keyStates.length; i++)
    {
      keyStates[i] = false;
    }
    // Screen 22 has no table row. It opens the SiteURL property, or the fallback address when the
    // property is absent, and then ends the app. If the request throws, the error is printed and
    // the current screen stays.
    if (targetScreen == 22)
    {
      try
      {
        String url = GameMidlet.instance.getAppProperty("SiteURL");
        if (url == null)
        {
          url = "http://wap.example";
        }
        GameMidlet.instance.platformRequest(url);
        GameMidlet.instance.destroyApp(true);
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      return;
    }
    if (targetScreen == 0)
    {
      if (suppressMusic)
      {
        suppressMusic = false;
      }
      else
      {
        Sounds.play(0);
      }
    }
    else
    {
      Sounds.release();
    }
    // Leaving the options (6) or language (10) screen always persists the settings.
    if (currentScreen == 6 || currentScreen == 10)
    {
      saveOptions();
    }
    if (currentScreen == 11)
    {
      switch (cursorRow)
      {
      case 0:
        specialChance = -1;
        break;
      case 1:
        specialChance = 100;
        break;
      }
    }
    if (currentScreen == 12)
    {
      levelSlot = (short)cursorRow;
      // -42 is the same marker value that the score-entry check compares GameBoard.levelId against.
      selectedLevel = -42;
    }

    // On screen 16 a level whose piece kind is non-zero goes to the piece intro screen 17 instead
    // of 8.
    if (currentScreen == 16 && levelTable[selectedLevel][2] != 0)
    {
      if (targetScreen == 8)
      {
        targetScreen = 17;
      }
    }

    // Score checking happens only while GameBoard.levelId holds the -42 marker.
    if (targetScreen == 18 && GameBoard.levelId == -42)
    {
      int modOffset = GameBoard.lineLength - 4;
      int offset = GameBoard.specialChance == -1 ? 0 : 3;

      // Only a score above the tenth entry of the matching table leads to name entry (screen 15);
      // otherwise the requested screen 18 is kept.
      if (GameBoard.score > records[modOffset + offset][9].score)
      {
        targetScreen = 15;
        Sounds.play(2);
      }
    }

    // Leaving screen 18 for 8 sets up the next round from the finished game's mode and
    // specialChance.
    if (currentScreen == 18 && targetScreen == 8)
    {
      levelSlot = (short)(GameBoard.lineLength - 4);
      selectedLevel = -42;
      specialChance = GameBoard.specialChance;
    }
    if (targetScreen == 14)
    {
      if (currentScreen == 15)
      {
        // Pads the unused name slots with -1 so the stored name always takes exactly 8 bytes, the
        // width saveOptions writes.
        for (int i = pendingLength; i < 8; i++)
        {
          pendingCode[i] = -1;
        }
        // Picks one of the 6 score tables: GameBoard.lineLength - 4 gives 0..2, plus 3 when
        // specialChance is not -1. Example: mode 5 with specialChance 100 gives table 4. drawScreen
        // uses cursorCol / 3 and cursorCol % 3 to choose the header icons for this index.
        cursorCol = (GameBoard.lineLength - 4) + (GameBoard.specialChance == -1 ? 0 : 3);
        int i;
        // Walks from the second-to-last slot up and shifts every lower score down one place. It
        // stops at the first record whose score is at least the new one, which leaves i + 1 as the
        // insertion slot. Example: with slots 0..9 holding 100, 90, ..., 10 and a score of 75,
        // records 2..8 move down to 3..9 and the new entry lands in slot 3.
        for (i = records[cursorCol].length - 2; i >= 0; i--)
        {
          if (records[cursorCol][i].score < GameBoard.score)
          {
            ScoreRecord toRecord = records[cursorCol][i + 1];
            ScoreRecord fromRecord = records[cursorCol][i];
            // Copies into the target's existing buffer rather than sharing arrays, so every record
            // must own a separate name buffer of at least this length.
            System.arraycopy(fromRecord.name, 0, toRecord.name, 0, fromRecord.name.length);
            toRecord.score = fromRecord.score;
          }
          else
          {
            break;
          }
        }
        ScoreRecord rec = records[cursorCol][i + 1];
        // The record now refers to the pendingCode array itself. Entering a type 6 screen replaces
        // pendingCode with a fresh array, so later typing never changes this record.
        rec.name = pendingCode;
        rec.score = GameBoard.score;
        saveOptions();
      }
      else
      {
        cursorCol = 0;
      }
    }

    // -1 in a back or select column means no transition; music and key handling above still ran.
    if (targetScreen == -1)
    {
      return;
    }
    if (targetScreen >= 18 && targetScreen <= 21)
    {
      Sounds.play(4);
    }
    // Leaving screen 4 or 13 restores the common background; a screen's own image loaded below
    // overrides it.
    if (currentScreen == 4 || currentScreen == 13)
    {
      try
      {
        backgroundImage = Image.createImage("/back.png");
      } catch (Exception ex)
      {
      }
    }


    short[] screen;
    short type = (screen = screenTable[targetScreen])[0];
    topTitleId = screen[1];
    bottomLeftId = screen[2];
    bottomRightId = screen[3];
    // -1 means no image for this screen, so the previous background stays in place.
    if (screen[4] != -1)
    {
      try
      {
        backgroundImage = Image.createImage("/" + screen[4] + ".png");
      } catch (Exception ex)
      {
      }
    }

    switch (type)
    {
    case -3:
      if (targetScreen == 8)
      {
        instance.onLevelSelected(selectedLevel);
      }
      else
      {
        instance.onEnterOverlay();
      }
      break;
    case -2:
      cursorRow = 0;
      lastImageTime = 0L;
      break;
    case -1:
      cursorRow = 0;
      try
      {
        backgroundImage = null;
        backgroundImage = Image.createImage("/splash.png");
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      break;
    case 0:
      listTop = barHeight;
      cursorRow = 0;
      scrollOffset = 0;
      if (screen[8] == -1)
      {
        menuItems = new int[BitmapFont.pageCount() << 1];
        for (int i = 0; i < menuItems.length; i++)
        {
          // Level lists use pairs of equal ids: both entries of pair k are -10 - k. Example: index
          // 5 belongs to pair 2 and holds -12.
          menuItems[i] = -10 - (i / 2);
        }
      }
      else
      {
        menuItems = menuLists[screen[8]];
        // When a saved game exists, the main menu uses the following list, which adds the extra
        // entry pair (8, 9) at the top.
        if (recordExists("qlines.save") && targetScreen == 0)
        {
          menuItems = menuLists[screen[8] + 1];
        }
      }
      rowCount = menuItems.length / 2;
      // Rows that fit below the top bar and above the bottom bar, each barHeight + 3 pixels tall.
      // Example: 160 high, bar 15 gives (160 - 15 - 15) / 18 = 7.
      visibleRows = Math.min(rowCount, (screenHeight - barHeight - listTop) / (barHeight + 3));
      // Centers the visible rows vertically. Example: 80 - (7 * 18) / 2 = 17.
      listTop = (screenHeight / 2) - ((visibleRows * (barHeight + 3)) / 2);
      break;
    case 2:
      frameData = BitmapFont.getLineBreaks(screen[7], screenWidth);
      break;
    case 4:
      selectedLevel = unlockedLevels;
      break;
    case 5:
      if (targetScreen == 16)
      {
        // Builds the intro text as page 37 followed by entry 4, then page 38 followed by entry 3,
        // then page 39. Each part is joined with -2, and each number is appended with -1.
        frameBytes = BitmapFont.concat(BitmapFont.concat(BitmapFont.concat(BitmapFont.getGlyphs(37, BitmapFont.currentPage), BitmapFont.encodeText((levelTable[selectedLevel][4]) + ""), (byte)-1), BitmapFont.concat(BitmapFont.getGlyphs(38, BitmapFont.currentPage), BitmapFont.encodeText((levelTable[selectedLevel][3]) + ""), (byte)-1), (byte)-2), BitmapFont.getGlyphs(39, BitmapFont.currentPage), (byte)-2);
        frameData = BitmapFont.breakLines(frameBytes, 0, frameBytes.length, screenWidth);
        // Every piece in the row shares one random kind drawn from GameBoard.randomInt(6) + 1.
        pieces = new Cell[levelTable[selectedLevel][0]];
        short randomKind = (short)(GameBoard.randomInt(6) + 1);
        for (int i = 0; i < levelTable[selectedLevel][0]; i++)
        {
          pieces[i] = new Cell(randomKind, (short)0);
        }
        pieceMode = 2;
        pieceX = screenWidth + 10;
      }
      else
      {
        // Pages 49 onward hold the texts for piece kinds 1 and up, so kind k uses page 48 + k.
        frameData = BitmapFont.breakLines(frameBytes = BitmapFont.getGlyphs(49 + levelTable[selectedLevel][2] - 1, BitmapFont.currentPage), 0, frameBytes.length, screenWidth);
        pieces = new Cell[1];
        pieces[0] = new Cell((short)(GameBoard.randomInt(6) + 1), (short)levelTable[selectedLevel][2]);
        if (pieces[0].state == 3)
        {
          pieces[0].highlighted = true;
        }
      }
      break;
    case 6:
      cursorRow = 0;
      cursorCol = 0;
      // Puts the entry field four bars above the vertical center, with 6 pixels of margin.
      listTop = (screenHeight / 2) - (barHeight << 2) + 6;
      // 5 rows of 6 give 30 cells. Only indices 0..25 are characters, and the bottom-right cell
      // (row 4, column 5) acts as delete.
      rowCount = 5;
      colCount = 6;
      pendingCode = new byte[]
        {
        -1, -1, -1, -1, -1, -1, -1, -1
        };
      pendingLength = 0;
      break;
    case 7:
      listTop = 2 * barHeight;
      scrollOffset = 0;
      rowCount = 10;
      // Shows at most the 10 records of a table, each BitmapFont.getLineHeight() + 2 pixels tall.
      visibleRows = Math.min(10, (screenHeight - barHeight - listTop) / (BitmapFont.getLineHeight() + 2));
      listTop += 4;
      break;
    }
    currentScreen = targetScreen;
  }

  /**
   * Draw the appropriate per-screen UI.
   *
   * @param g Graphics context used for drawing
   */
  private static void drawScreen(Graphics g)
  {
    int i, j;
    // Negative screen types draw their own full-screen images, so the shared background is drawn
    // only for types 0 and above.
    if (backgroundImage != null && screenTable[currentScreen][0] >= 0)
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    }
    //------------------- top bar
    int y = barHeight;
    // The records screen has a double-height header: the top icon (34 or 35) comes from cursorCol
    // / 3 and the second (18..20) from cursorCol % 3.
    if (currentScreen == 14)
    {
      g.setClip(0, 0, screenWidth, barHeight << 1);
      g.setColor(0x2B0511);
      g.fillRect(0, 0, screenWidth, (barHeight << 1));
      g.setColor(0x2B0511);
      g.drawRect(0, 0, screenWidth - 1, (barHeight << 1) - 1);
      if ((cursorCol / 3) > 0)
      {
        BitmapFont.drawGlyphs(g, 35, screenWidth >> 1, 0, Graphics.HCENTER);
      }
      else
      {
        BitmapFont.drawGlyphs(g, 34, screenWidth >> 1, 0, Graphics.HCENTER);
      }
      switch (cursorCol % 3)
      {
      case 0:
        BitmapFont.drawGlyphs(g, 18, screenWidth >> 1, barHeight, Graphics.HCENTER);
        break;
      case 1:
        BitmapFont.drawGlyphs(g, 19, screenWidth >> 1, barHeight, Graphics.HCENTER);
        break;
      case 2:
        BitmapFont.drawGlyphs(g, 20, screenWidth >> 1, barHeight, Graphics.HCENTER);
        break;
      }
    }
    else if (topTitleId != -1)
    {
      i = topTitleId;
      g.setClip(0, 0, screenWidth, barHeight);
      g.setColor(0x2B0511);
      g.fillRect(0, 0, screenWidth, barHeight);
      g.setColor(0x2B0511);
      g.drawRect(0, 0, screenWidth - 1, barHeight - 1);

      if (currentScreen == 16)
      {
        BitmapFont.drawAll(g, BitmapFont.concat(BitmapFont.getGlyphs(i, BitmapFont.currentPage), BitmapFont.encodeText((selectedLevel + 1) + ""), (byte)-1), screenWidth >> 1, 0, Graphics.HCENTER);
      }
      else if (currentScreen == 17)
      {
        BitmapFont.drawGlyphs(g, 43 + levelTable[selectedLevel][2] - 1, screenWidth >> 1, 0, Graphics.HCENTER);
      }
      else
      {
        BitmapFont.drawGlyphs(g, i, (screenWidth >> 1), 0, Graphics.HCENTER);
      }
    }

    //------------------- bottom bar


    if (bottomLeftId != -1 || bottomRightId != -1)
    {
      i = bottomLeftId;
      j = bottomRightId;
      g.setClip(0, screenHeight - barHeight, screenWidth, screenHeight);
      g.setColor(0x2B0511);
      g.fillRect(0, screenHeight - barHeight, screenWidth, screenHeight);
      g.setColor(0x2B0511);
      g.drawRect(0, screenHeight - barHeight, screenWidth - 1, screenHeight - 1);
      if (i != -1)
      {
        BitmapFont.drawGlyphs(g, i, 0, screenHeight, 8);
      }
      if (j != -1)
      {
        BitmapFont.drawGlyphs(g, j, screenWidth, screenHeight, 10);
      }
    }
    //------------------- screen-specific drawing
    switch (screenTable[currentScreen][0])
    {
    case -1:
      {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.fillRect(0, screenHeight - barHeight / 2, screenWidth, barHeight);

        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xA95E3C);
        // The progress width scales with the splash step. Example: 128 * 4 / (6 + 2) = 64 pixels
        // after step 4.
        g.fillRect(0, (screenHeight - barHeight / 2) + 2, screenWidth * cursorRow / (progressMax + 2), barHeight);
        break;
      }

    case -2:
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 0:
      for (int row = 0; row < visibleRows; row++)
      {
        int cellX = screenWidth / 20;
        int cellY = listTop + row * (barHeight + 3);
        boolean selected = (row + scrollOffset == cursorRow);
        int cellWidth = screenWidth * 9 / 10;
        // Even entries of menuItems are icon ids; the odd entry after each is the row's target
        // screen.
        i = menuItems[((row + scrollOffset) << 1)];
        int x = cellX;
        y = cellY;
        int width = cellWidth;
        g.setClip(x, y, width, barHeight);
        g.setColor(selected ? 0xCB8B5C : 0x4E2B39);
        g.fillRect(x, y, width, barHeight);
        g.setColor(selected ? 0xE9C290 : 0xA55B4E);
        g.drawRect(x, y, width - 1, barHeight - 1);
        BitmapFont.drawGlyphs(g, i, x + (width / 2), y + (barHeight / 2), 5);
      }
      if (visibleRows < rowCount)
      {
        int trackH = screenHeight - barHeight - barHeight;
        g.setColor(0x4E2B39);
        g.fillRect(screenWidth - 3, barHeight, 3, trackH);
        g.setColor(0xCB8B5C);
        // The thumb is trackH / rowCount pixels per row. Example: track 130 with 10 rows gives 13
        // pixels per row and a 91-pixel thumb for 7 visible rows.
        g.fillRect(screenWidth - 3, barHeight + (trackH / (rowCount)) * scrollOffset, 3, (trackH / (rowCount)) * visibleRows);
      }

      break;
    case 2:
      frameState = BitmapFont.drawLines(g, frameData, frameState, new int[]
        {
        0, y, screenWidth, screenHeight - y
        }, 5);
      break;
    case 4:
      for (int level = 0; level <= unlockedLevels; level++)
      {
        // Every level up to the highest unlocked one gets a marker at its point in mapPoints; then
        // the selected level gets a highlight.
        SpriteData.drawSprite(g, 90, mapPoints[level][0], mapPoints[level][1], Graphics.TOP | Graphics.LEFT, viewport, false);
      }
      SpriteData.drawSprite(g, 91, mapPoints[selectedLevel][0], mapPoints[selectedLevel][1], Graphics.TOP | Graphics.LEFT, viewport, false);

      SpriteData.drawSprite(g, 94, 112, 145, Graphics.TOP | Graphics.LEFT, viewport, false);
      SpriteData.drawSprite(g, 93, 5, 145, Graphics.TOP | Graphics.LEFT, viewport, false);
      break;
    case 5:
      long time = System.currentTimeMillis();
      int rowY = screenHeight - barHeight - 20;
      // Advances the shared sprite frame at most once per 90 ms and wraps it at 1000.
      if (lastAnimTime + 90L < time)
      {
        SpriteData.tick = (++SpriteData.tick) % 1000;

        lastAnimTime = time;
      }
      frameState = BitmapFont.drawTextLines(g, frameBytes, frameData, frameState, new int[]
        {
        0, barHeight, screenWidth, screenHeight - barHeight - 10
        }, 5);
      if (currentScreen == 17)
      {
        pieces[0].paint(g, screenWidth >> 1, screenHeight - barHeight - 10);
      }
      else
      {
        switch (pieceMode)
        {
        case 2:
          for (i = 0; i < levelTable[selectedLevel][0] - 1; i++)
          {
            // The resting pieces sit in 10-pixel steps left of the slot at center + 10 * (count /
            // 2). Example: 4 pieces on a 128-wide screen rest at 74, 64 and 54, with the slot at
            // 84.
            pieces[levelTable[selectedLevel][0] - 2 - i].paint(g, screenWidth / 2 - 10 * (i + 1) + 10 * (levelTable[selectedLevel][0] / 2), rowY);
          }
          pieces[levelTable[selectedLevel][0] - 1].paint(g, pieceX, rowY);
          // The last piece slides in 3 pixels per frame from screenWidth + 10 until it reaches the
          // slot; the animation frame then restarts at 0.
          pieceX -= 3;
          if (pieceX <= (screenWidth / 2) + 10 * (levelTable[selectedLevel][0] / 2))
          {
            pieceMode = 3;
            SpriteData.tick = 0;
          }
          break;
        case 3:
          boolean allAnimating = true;
          for (i = 0; i < levelTable[selectedLevel][0] - 1; i++)
          {
            if (!pieces[levelTable[selectedLevel][0] - 2 - i].paintIcon(g, screenWidth / 2 - 10 * (i + 1) + 10 * (levelTable[selectedLevel][0] / 2), rowY))
            {
              allAnimating = false;
            }
          }
          if (!pieces[levelTable[selectedLevel][0] - 1].paintIcon(g, (screenWidth / 2) + 10 * (levelTable[selectedLevel][0] / 2), rowY))
          {
            allAnimating = false;
          }
          // Once any piece's animation ends, a fresh row with a new kind starts sliding in again.
          if (!allAnimating)
          {
            pieces = new Cell[levelTable[selectedLevel][0]];
            short randomKind = (short)(GameBoard.randomInt(6) + 1);
            for (i = 0; i < levelTable[selectedLevel][0]; i++)
            {
              pieces[i] = new Cell(randomKind, (short)0);
            }
            pieceMode = 2;
            pieceX = screenWidth + 10;
          }
          break;
        }
      }
      break;
    case 6:
      int left = (screenWidth / 20);
      y = listTop;
      int width = screenWidth * 9 / 10;
      int height = barHeight;
      g.setColor(0x888888);
      g.fillRect(left, y, width, height);
      g.setColor(0x373421);
      g.drawRect(left, y, width, height);
      BitmapFont.drawCodes(g, pendingCode, 0, pendingLength, screenWidth / 2, listTop + (barHeight / 2), 5);
      drawGrid(g, 2 + (screenWidth / 20), listTop + barHeight + 4, screenWidth * 9 / 10, barHeight * (rowCount + 1));
      break;
    case 7:
      int lineHeight = BitmapFont.getLineHeight() + 2;
      for (int row = 0; row < visibleRows; row++)
      {
        BitmapFont.drawAll(g, BitmapFont.concat(BitmapFont.encodeText((row + scrollOffset + 1) + "."), records[cursorCol][row + scrollOffset].name, (byte)-1), screenWidth / 10, listTop + row * lineHeight, 0);
        BitmapFont.drawAll(g, BitmapFont.encodeText((records[cursorCol][row + scrollOffset].score) + ""), screenWidth - (screenWidth / 10), listTop + row * lineHeight, 2);
      }
      if (visibleRows < rowCount)
      {
        int trackH = screenHeight - (barHeight << 1) - barHeight;
        g.setColor(0x4E2B39);
        g.fillRect(screenWidth - 3, (barHeight << 1), 3, trackH);
        g.setColor(0xCB8B5C);
        g.fillRect(screenWidth - 3, (barHeight << 1) + (trackH / (rowCount)) * scrollOffset, 3, (trackH / (rowCount)) * visibleRows);
      }
      BitmapFont.drawAll(g, BitmapFont.encodeText("<"), screenWidth / 10, barHeight, 6);
      BitmapFont.drawAll(g, BitmapFont.encodeText(">"), screenWidth - (screenWidth / 10), barHeight, 4);
      break;
    }

  }

  /**
   * Process key input for the current screen. Executes transitions or
   * selection logic and saves/loads persistent settings as needed.
   */
  private static void handleAction()
  {
    // Back on the music question means music off.
    if (keyStates[KEY_BACK])
    {
      if (currentScreen == 3)
      {
        Settings.musicEnabled = false;
        changeScreen(0);
      }
      else
      {
        // Back follows column 5 of the current screen's row.
        keyStates[KEY_BACK] = false;
        changeScreen(screenTable[currentScreen][5]);
      }
      return;
    }

    if (keyStates[KEY_SELECT] || keyStates[KEY_FIRE])
    {
      keyStates[KEY_FIRE] = false;
      keyStates[KEY_SELECT] = false;

      if (currentScreen == 3)
      {
        Settings.musicEnabled = true;
        changeScreen(0);
      }
      else if (currentScreen == 10)
      {
        // The chosen row becomes the text page index, so the language list order must match the
        // pages.
        BitmapFont.currentPage = cursorRow;
        if (recordExists("qlines.save.opt"))
        {
          changeScreen(0);
        }
        else
        {
          changeScreen(3);
        }
      }
      else if (currentScreen == 6)
      {
        if (cursorRow == 0)
        {
          Settings.musicEnabled = !Settings.musicEnabled;
        }
        else if (cursorRow == 1)
        {
          Settings.vibrationEnabled = !Settings.vibrationEnabled;
        }
        else
        {
          changeScreen(10);
        }
        // Changing an option saves it at once.
        saveOptions();
      }
      else if (currentScreen == 7)
      {
        try
        {
          GameMidlet.instance.destroyApp(true);
        } catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      else
      {
        int transition = screenTable[currentScreen][6];
        if (screenTable[currentScreen][0] == 0)
        {
          // Menu screens take their target from the selected row's odd entry instead of column 6.
          transition = menuItems[(cursorRow << 1) + 1];
        }
        changeScreen(transition);
      }
    }
  }

  /**
   * Draw the optional in-game overlay. The base implementation does nothing;
   * subclasses or callbacks can provide implementations.
   *
   * @param g graphics context
   */
  public void drawOverlay(Graphics g)
  {
  }

  /**
   * Set the maximum progress value used for splash bar calculations.
   * The argument is ignored.
   *
   * @param max maximum progress value
   */
  public static void setProgressMax(int max)
  {
    // The bar always assumes six splash steps.
    progressMax = 6;
  }

  /**
   * Load a saved game into {@link GameBoard} state. Uses the RMS record
   * "qlines.save". Populates grid bubbles and game fields.
   */
  public static void loadGame()
  {
    DataInputStream dis;
    // A missing record yields null. The first read then throws inside the try, the exception is
    // printed, and the grid stays freshly emptied.
    dis = openRecord("qlines.save");
    try
    {
      GameBoard.grid = new Cell[10][10];
      for (short i = 0; i < 10; i++)
      {
        for (short j = 0; j < 10; j++)
        {
          GameBoard.grid[i][j] = new Cell((short)0, (short)0);
        }
      }
      System.gc();
      // The read order must match saveGame field for field.
      GameBoard.phase = dis.readShort();
      GameBoard.holding = dis.readBoolean();
      // Only elapsed time is stored, so the start time is rebuilt relative to the current clock.
      GameBoard.startTime = System.currentTimeMillis() - dis.readLong();
      GameBoard.score = dis.readLong();
      GameBoard.cursorX = dis.readShort();
      GameBoard.cursorY = dis.readShort();
      GameBoard.selX = dis.readShort();
      GameBoard.selY = dis.readShort();
      GameBoard.animStep = dis.readInt();
      GameBoard.moveDirection = dis.readShort();
      GameBoard.filledCells = dis.readInt();
      for (short i = 0; i < 10; i++)
      {
        for (short j = 0; j < 10; j++)
        {
          GameBoard.grid[i][j].kind = dis.readShort();
          GameBoard.grid[i][j].state = dis.readShort();
          if (dis.readBoolean())
          {
            GameBoard.grid[i][j].setQueued(dis.readShort(), dis.readShort());
          }
          GameBoard.grid[i][j].slot = dis.readShort();
          GameBoard.grid[i][j].locked = dis.readBoolean();
          GameBoard.grid[i][j].highlighted = dis.readBoolean();
        }
      }
      GameBoard.lineLength = dis.readInt();
      GameBoard.specialChance = dis.readInt();
      GameBoard.forcedKind = dis.readInt();
      GameBoard.timeLimit = dis.readInt();
      GameBoard.targetScore = dis.readInt();
      GameBoard.levelId = dis.readInt();
      // Resets both tick clocks so that no time passes during loading.
      GameBoard.lastHintTime = GameBoard.lastInputTime = System.currentTimeMillis();
      dis.close();
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // Each mode 4..7 loads its own image into slot 1; other modes keep the current one.
    switch (GameBoard.lineLength)
    {
    case 4:
      try
      {
        SpriteData.images[1] = Image.createImage("/1.png");
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      break;
    case 5:
      try
      {
        SpriteData.images[1] = Image.createImage("/1b.png");
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      break;
    case 6:
      try
      {
        SpriteData.images[1] = Image.createImage("/1c.png");
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      break;
    case 7:
      try
      {
        SpriteData.images[1] = Image.createImage("/1d.png");
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      break;
    }
  }

  /**
   * Save the current {@link GameBoard} state to the "qlines.save" RMS slot.
   */
  public static void saveGame()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(out);
    try
    {
      // Changing this layout requires the same change in loadGame, and records saved earlier will
      // no longer read correctly.
      dos.writeShort(GameBoard.phase);
      dos.writeBoolean(GameBoard.holding);
      dos.writeLong(System.currentTimeMillis() - GameBoard.startTime);
      dos.writeLong(GameBoard.score);
      dos.writeShort(GameBoard.cursorX);
      dos.writeShort(GameBoard.cursorY);
      dos.writeShort(GameBoard.selX);
      dos.writeShort(GameBoard.selY);
      dos.writeInt(GameBoard.animStep);
      dos.writeShort(GameBoard.moveDirection);
      dos.writeInt(GameBoard.filledCells);
      for (short i = 0; i < 10; i++)
      {
        for (short j = 0; j < 10; j++)
        {
          dos.writeShort(GameBoard.grid[i][j].kind);
          dos.writeShort(GameBoard.grid[i][j].state);
          // A flag byte says whether a target position follows, so loadGame knows whether to read
          // two shorts.
          if (GameBoard.grid[i][j].pending)
          {
            dos.writeBoolean(true);
            dos.writeShort(GameBoard.grid[i][j].getQueuedKind());
            dos.writeShort(GameBoard.grid[i][j].getQueuedState());
          }
          else
          {
            dos.writeBoolean(false);
          }
          dos.writeShort(GameBoard.grid[i][j].slot);
          dos.writeBoolean(GameBoard.grid[i][j].locked);
          dos.writeBoolean(GameBoard.grid[i][j].highlighted);
        }
      }
      dos.writeInt(GameBoard.lineLength);
      dos.writeInt(GameBoard.specialChance);
      dos.writeInt(GameBoard.forcedKind);
      dos.writeInt(GameBoard.timeLimit);
      dos.writeInt(GameBoard.targetScore);
      dos.writeInt(GameBoard.levelId);
      writeRecord(out, "qlines.save");
      dos.close();
      out.close();
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Load persisted options and per-difficulty records.
   */
  private static void loadOptions()
  {
    DataInputStream dis;
    dis = openRecord("qlines.save.opt");
    try
    {
      Settings.musicEnabled = dis.readBoolean();
      Settings.vibrationEnabled = dis.readBoolean();
      // Byte layout: two flags, page byte, unlocked level int, then for each of 6 x 10 records 8
      // name bytes and a long score. This must mirror saveOptions.
      BitmapFont.currentPage = dis.readByte();
      unlockedLevels = dis.readInt();
      for (short i = 0; i < 6; i++)
      {
        for (short j = 0; j < 10; j++)
        {
          for (short k = 0; k < 8; k++)
          {
            // Reads into the existing name buffers, so each must already hold 8 bytes.
            records[i][j].name[k] = dis.readByte();
          }
          records[i][j].score = dis.readLong();
        }
      }
      dis.close();
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Persist current options and highscore records to RMS slot.
   */
  public static void saveOptions()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(out);
    try
    {
      dos.writeBoolean(Settings.musicEnabled);
      dos.writeBoolean(Settings.vibrationEnabled);
      dos.writeByte(BitmapFont.currentPage);
      dos.writeInt(unlockedLevels);
      for (short i = 0; i < 6; i++)
      {
        for (short j = 0; j < 10; j++)
        {
          for (short k = 0; k < 8; k++)
          {
            dos.writeByte(records[i][j].name[k]);
          }
          dos.writeLong(records[i][j].score);
        }
      }
      writeRecord(out, "qlines.save.opt");
      dos.close();
      out.close();
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Open a DataInputStream for a RMS record by name.
   *
   * @param name record store name
   * @return DataInputStream positioned at the start of the record or null on error
   */
  private static final DataInputStream openRecord(String name)
  {
    try
    {
      RecordStore rs;
      // Opens without creating, so a missing store throws and null is returned.
      rs = RecordStore.openRecordStore(name, false);
      byte[] buffer = rs.getRecord(1);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(buffer));
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Check if a RMS record exists by name.
   *
   * @param name record store name
   * @return true if the record store exists and can be opened
   */
  private static boolean recordExists(String name)
  {
    try
    {
      RecordStore rs;
      // Opening without the create flag makes a missing store throw, which is reported as false.
      rs = RecordStore.openRecordStore(name, false);
      rs.closeRecordStore();
    } catch (Exception ex)
    {
      return false;
    }
    return true;
  }

  public static final void deleteRecord(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    } catch (Exception exception)
    {
    }
  }

  /**
   * Write the provided ByteArrayOutputStream contents into a RMS record.
   * Attempts to overwrite an existing record before creating a new one.
   *
   * @param out source byte array output stream
   * @param recordName name of the target RMS record store
   * @return true if the write operation succeeded enough to consider data saved
   */
  private static boolean writeRecord(ByteArrayOutputStream out, String recordName)
  {
    boolean result = false;
    RecordStore rs;
    try
    {
      rs = RecordStore.openRecordStore(recordName, true);
      try
      {
        // Each store keeps its data in record 1. A freshly created store has no record 1, so
        // setRecord throws and addRecord creates it. The result counts as success either way.
        rs.setRecord(1, out.toByteArray(), 0, out.size());
      } catch (Exception e)
      {
        rs.addRecord(out.toByteArray(), 0, out.size());
        e.printStackTrace();
      } finally
      {
        rs.closeRecordStore();
      }
      result = true;
    } catch (Exception exception)
    {
      exception.printStackTrace();
    }
    return (result);
  }

  /**
   * Return true if an embedded resource with the given path exists.
   *
   * @param path resource path
   * @return true if the resource exists on the class path
   */
  public static boolean resourceExists(String path)
  {
    boolean result = false;
    try
    {
      InputStream is;
      if ((is = GameMidlet.instance.getClass().getResourceAsStream(path)) != null)
      {
        result = true;
        is.close();
      }
    } catch (Exception exception)
    {
      result = false;
    }
    return (result);
  }

  /**
   * Handle hide notifications from the platform. When a game is running on
   * the overlay screen the overlay callback is invoked; sound is always stopped.
   */
  protected void hideNotify()
  {
    // Only a running game on the overlay screen gets the leave callback; sound stops in every
    // case.
    if (GameBoard.running && screenTable[currentScreen][0] == -3)
    {
      onLeaveOverlay();
    }
    Sounds.release();
  }

  /**
   * Handle show notifications from the platform. Returning to the overlay
   * screen switches to the main menu without restarting the music.
   */
  protected void showNotify()
  {
    if (screenTable[currentScreen][0] == -3)
    {
      // Coming back to the overlay returns to the main menu, and the flag skips restarting the
      // menu music once.
      suppressMusic = true;
      changeScreen(0);
    }
  }
}
