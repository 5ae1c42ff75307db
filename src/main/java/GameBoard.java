/*
 * Runs a colour-lines game on a 10 by 10 grid of Cell objects: the player moves a ball along a
 * free path, and runs of at least lineLength matching balls in a row, column or diagonal are
 * cleared for points, after which new balls are queued and then placed. drawOverlay is the
 * per-frame entry; it reads keyStates, decides win and loss, and then advances and draws a small
 * state machine held in phase: 0 waits for input, 1 slides the selected ball along the path
 * findPath marked, 2 animates and then empties the cells findMatches marked, and 4 plays the spawn
 * animation and places queued balls. Most state is static and shared, and onLevelSelected builds
 * grid and sets the level rules that the other methods read, while saveGame and loadGame run
 * around pauses and overlay changes. The Cell fields slot, marked, locked, pending and highlighted
 * act as scratch flags that findPath, findMatches and the phases hand to each other.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends GameCanvas {

    /**
     * Side length of the square board; grid is indexed grid[x][y] with both indices in
     * 0..GRID_SIZE-1, and the outer loops throughout assume exactly this size.
     */
    public static final short GRID_SIZE = 10;
    /**
     * Pixel step between cells: cell (x, y) is drawn at 19 + x * GAP, 26 + y * GAP, so cell (3, 4)
     * lands at (49, 66). A sliding ball also moves GAP pixels per cell step.
     */
    public static final short GAP = 10;
    public static final short STATUS_EMPTY = 0;
    /**
     * Number of ball kinds; new balls get randomInt(colorCount) + 1, so kinds 1 to 6, and the
     * state-5 colour pick uses the same six kinds.
     */
    private static short colorCount = 6;
    public static Cell[][] grid;
    /**
     * Running total; findMatches adds each turnScore to it and onLevelSelected resets it to 0.
     */
    public static long score = 0;
    /**
     * Cells counted by the current findMatches call. The straight-line walks add one per cell
     * without checking marked, so a ball in both a row run and a column run counts twice; the
     * diagonal walks only count cells not yet marked.
     */
    private short clearCount;
    /**
     * Points from the last findMatches call, the triangular number of clearCount.
     */
    private int turnScore = 0;
    /**
     * Balls on the board; it rises as queued balls are placed in phase 4 and falls as marked cells
     * are emptied in phase 2, and a value of 100 ends the game as a loss.
     */
    public static int filledCells;
    /**
     * Start of the level in milliseconds; the clock shows whole seconds elapsed or remaining from
     * it.
     */
    public static long startTime = 0;
    private static Random random = new Random();
    public static short phase = 0;// 0 idle, 1 moving, 2 clearing, 4 spawning
   
    /**
     * Pixel offset of the sliding ball in phase 1; it grows by 5 each frame and a value of 10 or
     * more commits one cell step.
     */
    public static int animStep;
    /**
     * Board cursor; the arrow keys move it and wrap from one edge to the other.
     */
    public static short cursorX;
    public static short cursorY;
    /**
     * Selected ball position, or -1 in both when nothing is selected. During phase 1 it follows
     * the moving ball cell by cell.
     */
    public static short selX = -1;
    public static short selY = -1;
    public static short moveDirection = 0;// 0 none, 1 up, 2 down, 3 left, 4 right
    /**
     * False while paused; the win and loss checks and the board drawing only happen while it is
     * true.
     */
    public static boolean running = false;
    /**
     * Set by findMatches when a marked state-4 ball recoloured its neighbours, so phase 2 runs
     * findMatches again once the marked cells are emptied.
     */
    private boolean chainPending = false;
    /**
     * Kind of the first non-state-3 ball in the latest line walk; leading state-3 balls of a
     * successful run take this kind.
     */
    private short lastKind = 1;
    /**
     * Minimum run length that clears; the start ranges of every scan in findMatches are derived
     * from it.
     */
    public static int lineLength = 5;
    /**
     * Level time limit in seconds; 0 means none, and the clock then counts up instead of down.
     */
    public static int timeLimit = 0;
    /**
     * Points needed to win; 0 means no target.
     */
    public static int targetScore = 0;
    /**
     * When non-zero, every special ball gets this value as its state instead of a random state 1
     * to 5.
     */
    public static int forcedKind = 0;
    /**
     * -42 marks free play, which reads no levelTable row, unlocks nothing and ends on its own
     * screen.
     */
    public static int levelId = -42;
    /**
     * Time of the last tick advance, so ticks are spaced at least 90 ms apart regardless of frame
     * rate.
     */
    private static long lastFrameTime = 0;
    /**
     * True while the selected ball has a state other than 0 and 3. A held ball is marked when it
     * reaches its target, so its effect fires there, and a clear that follows a held ball goes on
     * to spawn new balls.
     */
    public static boolean holding = false;
    /**
     * Scratch for phase 4: the sprite chosen for a queued kind, and below it whether that kind had
     * a sprite at all.
     */
    private int spriteIndex;
    private boolean hasSprite = false;
    /**
     * Two-stage flag for phases 2 and 4. In phase 2 it stays true only after a frame in which no
     * marked ball's paintIcon returned true, and the next frame empties the cells; in phase 4 it
     * turns true once a spawn animation is drawn, and the balls are placed when that animation
     * finishes.
     */
    private boolean pendingUpdate = false;
    /**
     * Sprite whose animation phase 4 waits on before placing queued balls; it is the sprite of the
     * first pending cell drawn in that phase.
     */
    private static int lastSprite = 5;
    /**
     * Times for the idle hint: a ball pulses only after 5 s without keys and at most once every 2
     * s.
     */
    public static long lastHintTime = 0;
    public static long lastInputTime = 0;

    /**
     * Finds a shortest four-way path over empty cells from the ball at (srcX, srcY) to (dstX,
     * dstY), using slot as scratch: -1 free and unvisited, -66 blocked by a ball, 0 and up a
     * distance from the source, and -42 a cell on the chosen path. It returns false when no path
     * exists. On success every path cell from the first step to the destination holds -42 and the
     * source keeps 0, which phase 1 follows step by step.
     */
    private static boolean findPath(final short srcX, final short srcY, final short dstX, final short dstY) {
        short i;
        short j;
        // Every slot is reset so distances from an earlier search cannot leak in; the source is a
        // ball, so it starts as -66 here and is then set to 0.
        for (i = 0; i < GRID_SIZE; ++i) {
            for (j = 0; j < GRID_SIZE; ++j) {
                if (grid[i][j].kind == STATUS_EMPTY) {
                    grid[i][j].slot = -1;
                } else {
                    grid[i][j].slot = -66;
                }
            }
        }
        grid[srcX][srcY].slot = 0;
        i = 0;
        // spread distances from the source until the destination is reached or nothing grows
        do {
            // j records whether any cell held distance i this round; if none did, the frontier is
            // empty and the loop ends.
            j = 0;
            // Each round scans the whole board for cells at distance i and gives their unvisited
            // neighbours i + 1, so distances grow by one per round as in a breadth-first search.
            // Example: a free cell two steps right of the source gets 1 on its neighbour in round
            // 0 and 2 on itself in round 1.
            for (short x = 0; x < GRID_SIZE; ++x) {
                for (short y = 0; y < GRID_SIZE; ++y) {
                    if (grid[x][y].slot == i) {
                        j = 1;
                        if (x > 0 && grid[x - 1][y].slot == -1) {
                            grid[x - 1][y].slot = (short) (i + 1);
                        }
                        if (y > 0 && grid[x][y - 1].slot == -1) {
                            grid[x][y - 1].slot = (short) (i + 1);
                        }
                        if (x < GRID_SIZE - 1 && grid[x + 1][y].slot == -1) {
                            grid[x + 1][y].slot = (short) (i + 1);
                        }
                        if (y < GRID_SIZE - 1 && grid[x][y + 1].slot == -1) {
                            grid[x][y + 1].slot = (short) (i + 1);
                        }
                    }
                }
            }
            i++;
            // Reaching the destination stops the rounds early, so cells farther away may still
            // hold -1.
            if (grid[dstX][dstY].slot != -1) {
                j = 0;
            }
        } while (j == 1);

        // The destination is still -1 only when the frontier emptied before reaching it.
        if (grid[dstX][dstY].slot == -1) {
            return false;
        }
        // walk back from the destination, marking the path with -42
        i = grid[dstX][dstY].slot;
        j = dstX;
        short k = dstY;
        // Steps to any neighbour one closer, preferring left, up, right, then down. The loop stops
        // at distance 0, so the source itself is never set to -42; with the destination at
        // distance 3 it marks three cells.
        while (i > 0) {
            grid[j][k].slot = -42;
            if (j > 0 && grid[j - 1][k].slot == i - 1) {
                j--;
            } else if (k > 0 && grid[j][k - 1].slot == i - 1) {
                k--;
            } else if (j < GRID_SIZE - 1 && grid[j + 1][k].slot == i - 1) {
                j++;
            } else if (k < GRID_SIZE - 1 && grid[j][k + 1].slot == i - 1) {
                k++;
            }
            i--;
        }
        return true;
    }

    /**
     * Clears the sign bit so the remainder lies in 0..n-1; n must be positive, since a zero n
     * throws ArithmeticException.
     */
    public static short randomInt(final int n) {
        return (short) ((random.nextInt() & Integer.MAX_VALUE) % n);
    }

    /**
     * Walks right from (x, y) and marks a run of kind. length counts cells taken so far, with 1 at
     * the start cell. Below lineLength a cell counts only if the rest of the run succeeds, so a
     * short run marks nothing; from the lineLength-th cell on each matching cell counts whatever
     * follows. startTile means every cell so far has state 3: such cells do not fix the kind, and
     * the first other ball sets lastKind and the kind later cells must match.
     */
    private boolean markLineX(final short kind, final short x, final short y, final short length, final boolean startTile) {
        short nextX;
        // Example with lineLength 5 and matching balls at x 2..6: the calls with length 1 to 4
        // wait on the fifth, the fifth returns true and tries x 7 with its result ignored, and the
        // marks and counts unwind back to x 2.
        if (length < lineLength) {
            if (x >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                // A leading state-3 ball passes the original kind and true on. It takes lastKind
                // only after the call returns, so a plain ball further along has already set
                // lastKind by then.
                if (grid[x][y].state == 3) {
                    nextX = (short) (x + 1);
                    short n2 = (short) (length + 1);
                    if (this.markLineX(kind, nextX, y, n2, true)) {
                        this.clearCount++;
                        grid[x][y].marked = true;
                        grid[x][y].kind = this.lastKind;
                        return true;
                    }
                    return false;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextX = (short) (x + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    if (this.markLineX(l, nextX, y, n2, false)) {
                        this.clearCount++;
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                }
            } else {
                // trySetKind decides whether this ball joins the run; a false answer ends the run,
                // as does a cell past the edge.
                if (grid[x][y].trySetKind(kind)) {
                    nextX = (short) (x + 1);
                    short n2 = (short) (length + 1);
                    if (this.markLineX(kind, nextX, y, n2, false)) {
                        this.clearCount++;
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            // The run is already long enough here: this cell is taken if it qualifies, and the
            // recursive call only extends the run, its result ignored.
            if (x >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                // If no plain ball follows, the state-3 balls take lastKind as left by an earlier
                // walk.
                if (grid[x][y].state == 3) {
                    nextX = (short) (x + 1);
                    short n2 = (short) (length + 1);
                    this.markLineX(kind, nextX, y, n2, true);
                    this.clearCount++;
                    grid[x][y].marked = true;
                    grid[x][y].kind = this.lastKind;
                    return true;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextX = (short) (x + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    this.markLineX(l, nextX, y, n2, false);
                    this.clearCount++;
                    grid[x][y].marked = true;
                    return true;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextX = (short) (x + 1);
                    short n2 = (short) (length + 1);
                    this.markLineX(kind, nextX, y, n2, false);
                    this.clearCount++;
                    grid[x][y].marked = true;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Mirrors markLineX down a column, moving y instead of x, with the same length and startTile
     * rules; like it, it counts a cell again even when a row walk marked it already.
     */
    private boolean markLineY(final short kind, final short x, final short y, final short length, final boolean startTile) {
        short nextY;
        if (length < lineLength) {
            if (y >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                if (grid[x][y].state == 3) {
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    if (this.markLineY(kind, x, nextY, n2, true)) {
                        this.clearCount++;
                        grid[x][y].marked = true;
                        grid[x][y].kind = this.lastKind;
                        return true;
                    }
                    return false;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextY = (short) (y + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    if (this.markLineY(l, x, nextY, n2, false)) {
                        this.clearCount++;
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    if (this.markLineY(kind, x, nextY, n2, false)) {
                        this.clearCount++;
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            if (y >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                if (grid[x][y].state == 3) {
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    this.markLineY(kind, x, nextY, n2, true);
                    this.clearCount++;
                    grid[x][y].marked = true;
                    grid[x][y].kind = this.lastKind;
                    return true;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextY = (short) (y + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    this.markLineY(l, x, nextY, n2, false);
                    this.clearCount++;
                    grid[x][y].marked = true;
                    return true;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    this.markLineY(kind, x, nextY, n2, false);
                    this.clearCount++;
                    grid[x][y].marked = true;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Same walk as markLineX along the diagonal that raises both x and y. Unlike the straight
     * walks it adds to clearCount only for a cell not yet marked, so a ball shared with another
     * run, or reached again from a later start on the same diagonal, is counted once.
     */
    private boolean markDiagonalDown(final short kind, final short x, final short y, final short length, final boolean startTile) {
        short nextY;
        short nextX;
        if (length < lineLength) {
            // Both indices only grow here, so only the upper edges need checking.
            if (x >= GRID_SIZE || y >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                if (grid[x][y].state == 3) {
                    nextX = (short) (x + 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    if (this.markDiagonalDown(kind, nextX, nextY, n2, true)) {
                        if (!grid[x][y].marked) {
                            this.clearCount++;
                        }
                        grid[x][y].marked = true;
                        grid[x][y].kind = this.lastKind;
                        return true;
                    }
                    return false;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextX = (short) (x + 1);
                    nextY = (short) (y + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    if (this.markDiagonalDown(l, nextX, nextY, n2, false)) {
                        if (!grid[x][y].marked) {
                            this.clearCount++;
                        }
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextX = (short) (x + 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    if (this.markDiagonalDown(kind, nextX, nextY, n2, false)) {
                        if (!grid[x][y].marked) {
                            this.clearCount++;
                        }
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            if (x >= GRID_SIZE || y >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                if (grid[x][y].state == 3) {
                    nextX = (short) (x + 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    this.markDiagonalDown(kind, nextX, nextY, n2, true);
                    if (!grid[x][y].marked) {
                        this.clearCount++;
                    }
                    grid[x][y].marked = true;
                    grid[x][y].kind = this.lastKind;
                    return true;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextX = (short) (x + 1);
                    nextY = (short) (y + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    this.markDiagonalDown(l, nextX, nextY, n2, false);
                    if (!grid[x][y].marked) {
                        this.clearCount++;
                    }
                    grid[x][y].marked = true;
                    return true;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextX = (short) (x + 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    this.markDiagonalDown(kind, nextX, nextY, n2, false);
                    if (!grid[x][y].marked) {
                        this.clearCount++;
                    }
                    grid[x][y].marked = true;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Same walk along the diagonal that lowers x and raises y, so the edge checks are x below 0
     * and y past the end; it also counts only cells not yet marked.
     */
    private boolean markDiagonalUp(final short kind, final short x, final short y, final short length, final boolean startTile) {
        short nextY;
        short nextX;
        if (length < lineLength) {
            if (x < 0 || y >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                if (grid[x][y].state == 3) {
                    nextX = (short) (x - 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    if (this.markDiagonalUp(kind, nextX, nextY, n2, true)) {
                        if (!grid[x][y].marked) {
                            this.clearCount++;
                        }
                        grid[x][y].marked = true;
                        grid[x][y].kind = this.lastKind;
                        return true;
                    }
                    return false;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextX = (short) (x - 1);
                    nextY = (short) (y + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    if (this.markDiagonalUp(l, nextX, nextY, n2, false)) {
                        if (!grid[x][y].marked) {
                            this.clearCount++;
                        }
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextX = (short) (x - 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    if (this.markDiagonalUp(kind, nextX, nextY, n2, false)) {
                        if (!grid[x][y].marked) {
                            this.clearCount++;
                        }
                        grid[x][y].marked = true;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            if (x < 0 || y >= GRID_SIZE) {
                return false;
            }
            if (startTile) {
                if (grid[x][y].kind == STATUS_EMPTY) {
                    return false;
                }
                if (grid[x][y].state == 3) {
                    nextX = (short) (x - 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    this.markDiagonalUp(kind, nextX, nextY, n2, true);
                    if (!grid[x][y].marked) {
                        this.clearCount++;
                    }
                    grid[x][y].marked = true;
                    grid[x][y].kind = this.lastKind;
                    return true;
                } else {
                    this.lastKind = grid[x][y].kind;
                    nextX = (short) (x - 1);
                    nextY = (short) (y + 1);
                    short l = grid[x][y].kind;
                    short n2 = (short) (length + 1);
                    this.markDiagonalUp(l, nextX, nextY, n2, false);
                    if (!grid[x][y].marked) {
                        this.clearCount++;
                    }
                    grid[x][y].marked = true;
                    return true;
                }
            } else {
                if (grid[x][y].trySetKind(kind)) {
                    nextX = (short) (x - 1);
                    nextY = (short) (y + 1);
                    short n2 = (short) (length + 1);
                    this.markDiagonalUp(kind, nextX, nextY, n2, false);
                    if (!grid[x][y].marked) {
                        this.clearCount++;
                    }
                    grid[x][y].marked = true;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Marks every cell to clear and sets clearCount and turnScore. The order matters: straight
     * lines and diagonals first, then chain effects in an order that lets one effect feed the next
     * (state 1 and state 2 fixpoint, then state 4 recolouring, then state 5 sweeps). It adds
     * turnScore to score and clears highlighted on every cell. Returns true when anything was
     * marked. Marked cells are emptied later, in render's phase 2. Cells marked before the call (a
     * tapped state-5 ball, a ball moved while holding) still count, because clearCount starts at 0
     * and those cells feed the effect loops.
     */
    private boolean findMatches() {
        // Both counters start at 0 so a call scores only what it counts now.
        this.turnScore = 0;
        this.clearCount = 0;
        for (short y = 0; y < GRID_SIZE; ++y) {
            // Starts stop at GRID_SIZE - lineLength so a run fits: with lineLength 5, x runs 0 to
            // 5.
            for (short x = 0; x < GRID_SIZE - lineLength + 1; ++x) {
                if (grid[x][y].kind != STATUS_EMPTY) {
                    short kind = grid[x][y].kind;
                    // A state-3 start walks with startTile true so its kind is fixed by the first
                    // plain ball; any other start must match its own kind.
                    if (grid[x][y].state == 3) {
                        this.markLineX(kind, x, y, (short) 1, true);
                    } else {
                        this.markLineX(kind, x, y, (short) 1, false);
                    }
                    // Skips to the last cell this run has just marked so no new run starts inside
                    // it; the loop's step then tries the cell after it. Each start that fails
                    // still re-walks cells counted before.
                    while (x < GRID_SIZE - lineLength && grid[x][y].marked && grid[x + 1][y].marked) {
                        x++;
                    }
                }
            }
        }
        // Columns use the same scheme with y as the run direction, including the skip over cells
        // just marked.
        for (short x = 0; x < GRID_SIZE; ++x) {
            for (short y = 0; y < GRID_SIZE - lineLength + 1; ++y) {
                if (grid[x][y].kind != STATUS_EMPTY) {
                    short kind = grid[x][y].kind;
                    if (grid[x][y].state == 3) {
                        this.markLineY(kind, x, y, (short) 1, true);
                    } else {
                        this.markLineY(kind, x, y, (short) 1, false);
                    }
                    while (y < GRID_SIZE - lineLength && grid[x][y].marked && grid[x][y + 1].marked) {
                        y++;
                    }
                }
            }
        }
        // Diagonals have no skip, so each start inside a run walks it again; the not-yet-marked
        // checks in the diagonal walks keep the count from growing on those repeats.
        for (short x = 0; x < GRID_SIZE - lineLength + 1; ++x) {
            for (short y = 0; y < GRID_SIZE - lineLength + 1; ++y) {
                if (grid[x][y].kind != STATUS_EMPTY) {
                    short kind = grid[x][y].kind;
                    if (grid[x][y].state == 3) {
                        this.markDiagonalDown(kind, x, y, (short) 1, true);
                    } else {
                        this.markDiagonalDown(kind, x, y, (short) 1, false);
                    }
                }
            }
        }
        // Rising diagonals start at x from lineLength - 1 so the walk toward x = 0 fits: with
        // lineLength 5, x runs 4 to 9 and y 0 to 5.
        for (short x = (short) (lineLength - 1); x < GRID_SIZE; ++x) {
            for (short y = 0; y < GRID_SIZE - lineLength + 1; ++y) {
                if (grid[x][y].kind != STATUS_EMPTY) {
                    short kind = grid[x][y].kind;
                    if (grid[x][y].state == 3) {
                        this.markDiagonalUp(kind, x, y, (short) 1, true);
                    } else {
                        this.markDiagonalUp(kind, x, y, (short) 1, false);
                    }
                }
            }
        }
        // Repeats until a full pass triggers no new effect. A marked state-1 cell marks matching
        // cells in its column and row, and a marked state-2 cell does the same along both
        // diagonals. Newly marked effect cells then fire on a later pass. visited makes sure each
        // cell fires only once.
        boolean found = true;
        // locked must be reset on every call, since a cell locked in an earlier call would
        // otherwise never fire again.
        for (short x = 0; x < GRID_SIZE; ++x) {
            for (short y = 0; y < GRID_SIZE; ++y) {
                grid[x][y].locked = false;
            }
        }
        while (found) {
            found = false;
            for (short x = 0; x < GRID_SIZE; ++x) {
                for (short y = 0; y < GRID_SIZE; ++y) {
                    if (grid[x][y].marked && !grid[x][y].locked) {
                        if (grid[x][y].state == 1) {
                            found = true;
                            grid[x][y].locked = true;
                            ++this.clearCount;
                            // Marks balls in column x (grid[x][i]) and row y (grid[i][y]) that
                            // trySetKind accepts with the firing ball's kind; the firing ball
                            // itself was counted once more just above.
                            for (short i = 0; i < GRID_SIZE; ++i) {
                                if (!grid[x][i].marked && grid[x][i].trySetKind(grid[x][y].kind)) {
                                    grid[x][i].marked = true;
                                    ++this.clearCount;
                                }
                                if (!grid[i][y].marked && grid[i][y].trySetKind(grid[x][y].kind)) {
                                    grid[i][y].marked = true;
                                    ++this.clearCount;
                                }
                            }
                        } else if (grid[x][y].state == 2) {
                            found = true;
                            grid[x][y].locked = true;
                            ++this.clearCount;
                            // Cells on one diagonal share x - y and on the other share x + y. From
                            // (2, 5), sum 7 covers (7, 0) and (0, 7), and diff -3 covers (0, 3)
                            // and (4, 7).
                            final int sum = x + y;
                            final int diff = x - y;
                            for (short i = 0; i < GRID_SIZE; ++i) {
                                for (int j = 0; j < GRID_SIZE; ++j) {
                                    if (i + j == sum && !grid[i][j].marked && grid[i][j].trySetKind(grid[x][y].kind)) {
                                        grid[i][j].marked = true;
                                        ++this.clearCount;
                                    }
                                    if (i - j == diff && !grid[i][j].marked && grid[i][j].trySetKind(grid[x][y].kind)) {
                                        grid[i][j].marked = true;
                                        ++this.clearCount;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // chainPending is cleared first so it reflects only this call. Each marked state-4 ball
        // recolours each of its up to eight neighbours that is neither empty nor marked to its own
        // kind, without marking them; the re-run after phase 2 empties the board lets those
        // neighbours form new runs.
        this.chainPending = false;
        for (short x = 0; x < GRID_SIZE; ++x) {
            for (short y = 0; y < GRID_SIZE; ++y) {
                if (grid[x][y].state == 4) {
                    if (grid[x][y].marked) {
                        this.chainPending = true;
                        ++this.clearCount;
                        // The edge tests keep the 3 by 3 neighbourhood inside the grid; a ball at
                        // corner (0, 0) touches only three neighbours.
                        if (x > 0) {
                            if (y > 0 && !grid[x - 1][y - 1].marked && grid[x - 1][y - 1].kind != STATUS_EMPTY) {
                                grid[x - 1][y - 1].kind = grid[x][y].kind;
                            }
                            if (!grid[x - 1][y].marked && grid[x - 1][y].kind != STATUS_EMPTY) {
                                grid[x - 1][y].kind = grid[x][y].kind;
                            }
                            if (y < GRID_SIZE - 1 && !grid[x - 1][y + 1].marked && grid[x - 1][y + 1].kind != STATUS_EMPTY) {
                                grid[x - 1][y + 1].kind = grid[x][y].kind;
                            }
                        }
                        if (y > 0 && !grid[x][y - 1].marked && grid[x][y - 1].kind != STATUS_EMPTY) {
                            grid[x][y - 1].kind = grid[x][y].kind;
                        }
                        if (y < GRID_SIZE - 1 && !grid[x][y + 1].marked && grid[x][y + 1].kind != STATUS_EMPTY) {
                            grid[x][y + 1].kind = grid[x][y].kind;
                        }
                        if (x < GRID_SIZE - 1) {
                            if (y > 0 && !grid[x + 1][y - 1].marked && grid[x + 1][y - 1].kind != STATUS_EMPTY) {
                                grid[x + 1][y - 1].kind = grid[x][y].kind;
                            }
                            if (!grid[x + 1][y].marked && grid[x + 1][y].kind != STATUS_EMPTY) {
                                grid[x + 1][y].kind = grid[x][y].kind;
                            }
                            if (y < GRID_SIZE - 1 && !grid[x + 1][y + 1].marked && grid[x + 1][y + 1].kind != STATUS_EMPTY) {
                                grid[x + 1][y + 1].kind = grid[x][y].kind;
                            }
                        }
                    }
                }
            }
        }
        // A marked state-5 ball marks every unmarked ball on the board that trySetKind accepts
        // with its kind. Cells marked here do not go back through the state 1, 2 or 4 passes in
        // this call.
        for (short x = 0; x < GRID_SIZE; ++x) {
            for (short y = 0; y < GRID_SIZE; ++y) {
                if (grid[x][y].state == 5 && grid[x][y].marked) {
                    final short kind3 = grid[x][y].kind;
                    ++this.clearCount;
                    for (short i = 0; i < GRID_SIZE; ++i) {
                        for (int j = 0; j < GRID_SIZE; ++j) {
                            if (!grid[i][j].marked && grid[i][j].trySetKind(kind3)) {
                                grid[i][j].marked = true;
                                ++this.clearCount;
                            }
                        }
                    }
                }
            }
        }
        // Points grow with the square of the count: n cells give n(n+1)/2, so 5 give 15 and 10
        // give 55.
        this.turnScore = (1 + this.clearCount) * this.clearCount / 2;
        score += this.turnScore;
        for (int i = 0; i < GRID_SIZE; ++i) {
            for (int j = 0; j < GRID_SIZE; ++j) {
                grid[i][j].highlighted = false;
            }
        }
        // Any counted cell gives a positive score, so this is true exactly when clearCount is
        // above 0.
        return this.turnScore != 0;
    }

    /**
     * Queues count new balls as pending on random cells that are neither filled nor already
     * pending. Each ball gets a random kind 1..colorCount, and with chance specialChance% a special
     * state. The retry loop never ends if no such cell is left, so callers limit count by
     * filledCells.
     */
    private static void addNewCells(final short count) {
        for (short i = 0; i < count; ++i) {
            short x = randomInt(GRID_SIZE);
            short y = randomInt(GRID_SIZE);
            while (grid[x][y].kind != STATUS_EMPTY || grid[x][y].pending) {
                x = randomInt(GRID_SIZE);
                y = randomInt(GRID_SIZE);
            }
            short state = 0;
            // randomInt(100) is 0 to 99, so specialChance 20 makes one ball in five special and -1
            // makes none. A rolled state 5 survives only when the second roll is 0 to 25, 26 of
            // the 100 outcomes.
            if (randomInt(100) < specialChance) {
                if (forcedKind != 0) {
                    state = (short) forcedKind;
                } else {
                    state = (short) (randomInt(5) + 1);
                }
                if (state == 5 && randomInt(100) > 25) {
                    state = 0;
                }
            }
            // Phase 4 later calls applyQueued on every pending cell to place the ball.
            grid[x][y].setQueued((short) (randomInt(colorCount) + 1), state);
        }
    }

    /**
     * Only passes 4 to setProgressMax; the board itself is built later by onLevelSelected.
     */
    public GameBoard() {
        setProgressMax(4);
    }

    /**
     * Called each frame with the drawing context. It handles the pause key, the win and loss
     * checks, the tick and the keys, then draws the clock, score and board and advances the phase
     * machine. Keys other than select and back act only in phase 0, and in phase 1 they are not
     * even recorded as input.
     */
    @Override
    public final void drawOverlay(final Graphics g) {
        // Select toggles pause: pausing saves the game and resuming loads it. The flag is cleared
        // so one press toggles once.
        if (keyStates[KEY_SELECT]) {
            if (running) {
                running = false;
                saveGame();
            } else {
                running = true;
                loadGame();
            }
            keyStates[KEY_SELECT] = false;
        } else {
            // Skipped in phase 2, so a clear in progress finishes and lowers filledCells before
            // the board is judged.
            if (running && phase != 2) {
                int check = 0;
                // check 1 is a win and 2 a loss. The win tests come first, so reaching the target
                // and filling the board at once is a win. The time test is strict on whole
                // seconds: with timeLimit 120 the loss comes once 121 s have passed.
                if (cheatIndex == cheatCode.length) {
                    check = 1;
                } else if (targetScore != 0 && score >= targetScore) {
                    check = 1;
                } else if (filledCells >= 100) {
                    check = 2;
                } else if (timeLimit != 0 && timeLimit < (System.currentTimeMillis() - startTime) / 1000L) {
                    check = 2;
                }
                switch (check) {
                    case 1: {
                        deleteRecord("qlines.save");
                        // Only winning the highest unlocked level unlocks one more, and level 24
                        // unlocks nothing.
                        if (levelId == GameCanvas.unlockedLevels && levelId != 24) {
                            GameCanvas.unlockedLevels++;
                            saveOptions();
                        }
                        if (levelId == -42) {
                            changeScreen(18);
                            break;
                        } else if (levelId == 24) {
                            changeScreen(21);
                            break;
                        } else {
                            changeScreen(19);
                            break;
                        }
                    }
                    case 2: {
                        deleteRecord("qlines.save");
                        // Free play ends on the same screen whether won or lost; a lost level also
                        // records selectedLevel, which free play skips.
                        if (levelId == -42) {
                            changeScreen(18);
                            break;
                        } else {
                            changeScreen(20);
                        }
                        selectedLevel = levelId;
                        break;
                    }
                }
            }
            final long currentTime = System.currentTimeMillis();
            // SpriteData.tick advances at most once per 90 ms and wraps at 1000. It drives the
            // state-5 colour choice and the phase 4 tick.
            if (lastFrameTime + 90L < currentTime) {
                SpriteData.tick = ++SpriteData.tick % 1000;
                lastFrameTime = currentTime;
            }
            // Back leaves to screen 0 in any phase, saving first if the game is running.
            if (keyStates[KEY_BACK]) {
                if (running) {
                    saveGame();
                }
                keyStates[KEY_BACK] = false;
                changeScreen(0);
            } else if (phase != 1) {
                // Any held key counts as input for the idle hint, including keys that do nothing
                // in this phase.
                for (int i = 0; i < keyStates.length; ++i) {
                    if (keyStates[i]) {
                        lastInputTime = currentTime;
                        break;
                    }
                }
                if (phase == 0) {
                    // One key is handled per frame in the order left, right, up, down, fire, and
                    // its flag is cleared after use. Cursor moves wrap: left at x 0 goes to x 9.
                    if (keyStates[KEY_LEFT]) {
                        if (cursorX > 0) {
                            --cursorX;
                        } else {
                            cursorX = (short) (GRID_SIZE - 1);
                        }
                        keyStates[KEY_LEFT] = false;
                    } else if (keyStates[KEY_RIGHT]) {
                        if (cursorX < GRID_SIZE - 1) {
                            ++cursorX;
                        } else {
                            cursorX = 0;
                        }
                        keyStates[KEY_RIGHT] = false;
                    } else if (keyStates[KEY_UP]) {
                        if (cursorY > 0) {
                            --cursorY;
                        } else {
                            cursorY = (short) (GRID_SIZE - 1);
                        }
                        keyStates[KEY_UP] = false;
                    } else if (keyStates[KEY_DOWN]) {
                        if (cursorY < GRID_SIZE - 1) {
                            ++cursorY;
                        } else {
                            cursorY = 0;
                        }
                        keyStates[KEY_DOWN] = false;
                    } else if (keyStates[KEY_FIRE]) {
                        // Two branches follow. Without a held special ball, pressing the selected
                        // ball again just reselects it; while holding, pressing it starts a
                        // zero-length move so the ball fires in place.
                        if (!holding) {
                            // Picking a ball whose state is not 0 or 3 makes it held. A state-5
                            // ball fires at once: it takes a kind from the tick and is marked, and
                            // since findMatches counts every marked state-5 ball, the call returns
                            // true and phase 2 begins.
                            if (selX == -1 && grid[cursorX][cursorY].kind != STATUS_EMPTY) {
                                selX = cursorX;
                                selY = cursorY;
                                grid[selX][selY].highlighted = true;
                                if (grid[selX][selY].state != 0 && grid[selX][selY].state != 3) {
                                    holding = true;
                                    if (grid[selX][selY].state == 5) {
                                        Sounds.play(1);
                                        // m is tick mod 18 with 0 read as 18, so (m - 1) / 3 is 0
                                        // to 5 and each kind lasts three ticks: ticks 1 to 3 give
                                        // kind 4, and 16, 17 and any multiple of 18 give kind 1.
                                        short m = (short) (SpriteData.tick % 18);
                                        if (m == 0) {
                                            m = 18;
                                        }
                                        switch ((m - 1) / 3) {
                                            case 0: {
                                                grid[selX][selY].kind = 4;
                                                break;
                                            }
                                            case 1: {
                                                grid[selX][selY].kind = 5;
                                                break;
                                            }
                                            case 2: {
                                                grid[selX][selY].kind = 3;
                                                break;
                                            }
                                            case 3: {
                                                grid[selX][selY].kind = 6;
                                                break;
                                            }
                                            case 4: {
                                                grid[selX][selY].kind = 2;
                                                break;
                                            }
                                            case 5: {
                                                grid[selX][selY].kind = 1;
                                                break;
                                            }
                                        }
                                        grid[selX][selY].marked = true;
                                        // The selection is dropped because the marked ball is
                                        // emptied in phase 2.
                                        selY = -1;
                                        selX = -1;
                                        if (this.findMatches()) {
                                            this.pendingUpdate = false;
                                            SpriteData.tick = 0;
                                            phase = 2;
                                        }
                                    }
                                } else {
                                    holding = false;
                                }
                            } else if (selX != -1) {
                                // A move needs an empty target and a path; with no path nothing
                                // changes and the ball stays selected.
                                if (grid[cursorX][cursorY].kind == STATUS_EMPTY) {
                                    if (findPath(selX, selY, cursorX, cursorY)) {
                                        grid[selX][selY].highlighted = false;
                                        phase = 1;
                                        // animStep 10 with moveDirection 0 makes the first phase 1
                                        // frame skip the swap and pick the first direction at
                                        // once.
                                        animStep = 10;
                                        moveDirection = 0;
                                    }
                                } else {
                                    // Pressing another ball moves the selection to it, with the
                                    // same special-ball rules as a first pick.
                                    grid[selX][selY].highlighted = false;
                                    selX = cursorX;
                                    selY = cursorY;
                                    grid[selX][selY].highlighted = true;
                                    if (grid[selX][selY].state != 0 && grid[selX][selY].state != 3) {
                                        holding = true;
                                        if (grid[selX][selY].state == 5) {
                                            Sounds.play(1);
                                            short j2 = (short) (SpriteData.tick % 18);
                                            if (j2 == 0) {
                                                j2 = 18;
                                            }
                                            switch ((j2 - 1) / 3) {
                                                case 0: {
                                                    grid[selX][selY].kind = 4;
                                                    break;
                                                }
                                                case 1: {
                                                    grid[selX][selY].kind = 5;
                                                    break;
                                                }
                                                case 2: {
                                                    grid[selX][selY].kind = 3;
                                                    break;
                                                }
                                                case 3: {
                                                    grid[selX][selY].kind = 6;
                                                    break;
                                                }
                                                case 4: {
                                                    grid[selX][selY].kind = 2;
                                                    break;
                                                }
                                                case 5: {
                                                    grid[selX][selY].kind = 1;
                                                    break;
                                                }
                                            }
                                            grid[selX][selY].marked = true;
                                            selY = -1;
                                            selX = -1;
                                            if (this.findMatches()) {
                                                this.pendingUpdate = false;
                                                SpriteData.tick = 0;
                                                phase = 2;
                                            }
                                        }
                                    } else {
                                        holding = false;
                                    }
                                }
                            }
                            keyStates[KEY_FIRE] = false;
                        } else {
                            if (selX == -1 && grid[cursorX][cursorY].kind != STATUS_EMPTY) {
                                selX = cursorX;
                                selY = cursorY;
                                grid[selX][selY].highlighted = true;
                                if (grid[selX][selY].state != 0 && grid[selX][selY].state != 3) {
                                    holding = true;
                                    if (grid[selX][selY].state == 5) {
                                        Sounds.play(1);
                                        short m = (short) (SpriteData.tick % 18);
                                        if (m == 0) {
                                            m = 18;
                                        }
                                        switch ((m - 1) / 3) {
                                            case 0: {
                                                grid[selX][selY].kind = 4;
                                                break;
                                            }
                                            case 1: {
                                                grid[selX][selY].kind = 5;
                                                break;
                                            }
                                            case 2: {
                                                grid[selX][selY].kind = 3;
                                                break;
                                            }
                                            case 3: {
                                                grid[selX][selY].kind = 6;
                                                break;
                                            }
                                            case 4: {
                                                grid[selX][selY].kind = 2;
                                                break;
                                            }
                                            case 5: {
                                                grid[selX][selY].kind = 1;
                                                break;
                                            }
                                        }
                                        grid[selX][selY].marked = true;
                                        selY = -1;
                                        selX = -1;
                                        if (this.findMatches()) {
                                            this.pendingUpdate = false;
                                            SpriteData.tick = 0;
                                            phase = 2;
                                        }
                                    }
                                } else {
                                    holding = false;
                                }
                            } else if (selX != -1) {
                                // Pressing the held ball again starts a move of zero steps: phase
                                // 1 finds it already at the cursor, marks it and runs findMatches,
                                // so its effect fires where it stands.
                                if (cursorX == selX && cursorY == selY) {
                                    grid[selX][selY].highlighted = false;
                                    phase = 1;
                                    moveDirection = 0;
                                    animStep = 10;
                                } else if (grid[cursorX][cursorY].kind == STATUS_EMPTY) {
                                    if (findPath(selX, selY, cursorX, cursorY)) {
                                        grid[selX][selY].highlighted = false;
                                        phase = 1;
                                        moveDirection = 0;
                                        animStep = 10;
                                    }
                                } else {
                                    grid[selX][selY].highlighted = false;
                                    selX = cursorX;
                                    selY = cursorY;
                                    grid[selX][selY].highlighted = true;
                                    if (grid[selX][selY].state != 0 && grid[selX][selY].state != 3) {
                                        holding = true;
                                        if (grid[selX][selY].state == 5) {
                                            Sounds.play(1);
                                            short j2 = (short) (SpriteData.tick % 18);
                                            if (j2 == 0) {
                                                j2 = 18;
                                            }
                                            switch ((j2 - 1) / 3) {
                                                case 0: {
                                                    grid[selX][selY].kind = 4;
                                                    break;
                                                }
                                                case 1: {
                                                    grid[selX][selY].kind = 5;
                                                    break;
                                                }
                                                case 2: {
                                                    grid[selX][selY].kind = 3;
                                                    break;
                                                }
                                                case 3: {
                                                    grid[selX][selY].kind = 6;
                                                    break;
                                                }
                                                case 4: {
                                                    grid[selX][selY].kind = 2;
                                                    break;
                                                }
                                                case 5: {
                                                    grid[selX][selY].kind = 1;
                                                    break;
                                                }
                                            }
                                            grid[selX][selY].marked = true;
                                            selY = -1;
                                            selX = -1;
                                            if (this.findMatches()) {
                                                this.pendingUpdate = false;
                                                SpriteData.tick = 0;
                                                phase = 2;
                                            }
                                        }
                                    } else {
                                        holding = false;
                                    }
                                }
                            }
                            keyStates[KEY_FIRE] = false;
                        }
                    }
                }
            }
        }
        // While paused only the pause glyph and one sprite are drawn, and the board stays hidden.
        if (!running) {
            BitmapFont.drawGlyphs(g, 42, screenWidth / 2, screenHeight / 2, 5);
            SpriteData.drawSprite(g, 93, 112, 145, 20, viewport, false);
            return;
        }
        SpriteData.drawFrame(g, 0, 0, 0, false, new int[]{0, 0, screenWidth, screenHeight});
        // Without a time limit the clock shows elapsed time with the drawScore digits; with one it
        // counts down with the drawTimer digits. At 125 s elapsed it shows minutes 2 and seconds
        // 05.
        if (timeLimit == 0) {
            final long clock = (System.currentTimeMillis() - startTime) / 1000L;
            SpriteData.drawSprite(g, 89, 4, 4, 20, viewport, false);
            this.drawScore(g, clock % 60L, 46, 2);
            SpriteData.drawSprite(g, 77, 34, 4, 24, viewport, false);
            this.drawScore(g, clock / 60L, 30, 1);
        } else {
            final long clock = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
            SpriteData.drawSprite(g, 89, 4, 4, 20, viewport, false);
            this.drawTimer(g, clock % 60L, 46, 2);
            SpriteData.drawSprite(g, 77, 34, 4, 24, viewport, false);
            this.drawTimer(g, clock / 60L, 30, 1);
        }
        // With a target, the score area shows the points still missing, never below 0.
        if (targetScore == 0) {
            this.drawScore(g, score, 124, 1);
        } else {
            this.drawTimer(g, (score >= targetScore) ? 0L : (targetScore - score), 124, 1);
        }
        switch (phase) {
            case 0: {
                for (short x = 0; x < GRID_SIZE; ++x) {
                    for (short y = 0; y < GRID_SIZE; ++y) {
                        if (grid[x][y].pending || grid[x][y].kind != STATUS_EMPTY) {
                            grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                        }
                    }
                }
                SpriteData.drawAnimFrame(g, 12, 19 + GAP * cursorX + 1, 26 + GAP * cursorY, 0, 1, false, viewport);
                // after 5 s without input, pulse a random ball every 2 s
                final long time = System.currentTimeMillis();
                // Picks random cells until it finds a ball, so an empty board gets no pulse.
                if (filledCells > 0 && lastInputTime + 5000L <= time && lastHintTime + 2000L <= time) {
                    lastHintTime = time;
                    short hx = randomInt(GRID_SIZE);
                    short hy = randomInt(GRID_SIZE);
                    while (grid[hx][hy].kind == STATUS_EMPTY) {
                        hx = randomInt(GRID_SIZE);
                        hy = randomInt(GRID_SIZE);
                    }
                    grid[hx][hy].beginAnimation();
                }
                break;
            }
            case 1: {
                // A step commits when animStep reaches 10, one GAP: the ball is swapped into the
                // neighbour in moveDirection and selX or selY follows it. At 5 pixels per frame
                // each cell takes two drawn frames, at offsets 0 and 5.
                if (animStep >= 10) {
                    switch (moveDirection) {
                        case 1: {
                            grid[selX][selY].swapWith(grid[selX][selY - 1]);
                            // The cell just left gets slot -1 so the -42 test below cannot pick it
                            // as the next step.
                            grid[selX][selY].slot = -1;
                            --selY;
                            break;
                        }
                        case 2: {
                            grid[selX][selY].swapWith(grid[selX][selY + 1]);
                            grid[selX][selY].slot = -1;
                            ++selY;
                            break;
                        }
                        case 3: {
                            grid[selX][selY].swapWith(grid[selX - 1][selY]);
                            grid[selX][selY].slot = -1;
                            --selX;
                            break;
                        }
                        case 4: {
                            grid[selX][selY].swapWith(grid[selX + 1][selY]);
                            grid[selX][selY].slot = -1;
                            ++selX;
                            break;
                        }
                    }
                    grid[selX][selY].paint(g, 19 + selX * GAP, 26 + selY * GAP, true);
                    // Arrival: a held special ball is marked so findMatches fires its effect;
                    // otherwise findMatches looks for runs the move made.
                    if (selX == cursorX && selY == cursorY) {
                        if (holding) {
                            grid[selX][selY].marked = true;
                            if (this.findMatches()) {
                                this.pendingUpdate = false;
                                SpriteData.tick = 0;
                                Sounds.play(3);
                                phase = 2;
                            }
                        } else if (this.findMatches()) {
                            this.pendingUpdate = false;
                            SpriteData.tick = 0;
                            Sounds.play(3);
                            phase = 2;
                        } else {
                            // No run formed: if the target cell held a queued ball, that ball is
                            // queued again on another free, non-pending cell before phase 4 places
                            // queued balls.
                            if (grid[selX][selY].pending) {
                                grid[selX][selY].pending = false;
                                short i = randomInt(GRID_SIZE);
                                short j = randomInt(GRID_SIZE);
                                while (grid[i][j].kind != STATUS_EMPTY || grid[i][j].pending) {
                                    i = randomInt(GRID_SIZE);
                                    j = randomInt(GRID_SIZE);
                                }
                                grid[i][j].setQueued(grid[selX][selY].getQueuedKind(), grid[selX][selY].getQueuedState());
                            }
                            phase = 4;
                            SpriteData.tick = 0;
                            this.pendingUpdate = false;
                        }
                        // The break below leaves the phase switch, so the sliding code that
                        // follows never runs with selX at -1.
                        selX = (selY = -1);
                        for (short x = 0; x < GRID_SIZE; ++x) {
                            for (short y = 0; y < GRID_SIZE; ++y) {
                                if (grid[x][y].pending || grid[x][y].kind != STATUS_EMPTY) {
                                    grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                                }
                            }
                        }
                        break;
                    } else {
                        // The next step is the neighbour findPath marked -42, checked up, down,
                        // left, then right.
                        if (selY > 0 && grid[selX][selY - 1].slot == -42) {
                            moveDirection = 1;
                        } else if (selY < GRID_SIZE - 1 && grid[selX][selY + 1].slot == -42) {
                            moveDirection = 2;
                        } else if (selX > 0 && grid[selX - 1][selY].slot == -42) {
                            moveDirection = 3;
                        } else if (selX < GRID_SIZE - 1 && grid[selX + 1][selY].slot == -42) {
                            moveDirection = 4;
                        }
                        animStep = 0;
                    }
                }
                // All other balls are drawn first so the moving ball is painted over them.
                for (short x = 0; x < GRID_SIZE; ++x) {
                    for (short y = 0; y < GRID_SIZE; ++y) {
                        if (x != selX || y != selY) {
                            if (grid[x][y].pending || grid[x][y].kind != STATUS_EMPTY) {
                                grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                            }
                        }
                    }
                }
                // Draws the ball animStep pixels from its current cell toward the next one.
                switch (moveDirection) {
                    case 1: {
                        grid[selX][selY].paint(g, 19 + selX * GAP, 26 + selY * GAP - animStep, true);
                        break;
                    }
                    case 2: {
                        grid[selX][selY].paint(g, 19 + selX * GAP, 26 + selY * GAP + animStep, true);
                        break;
                    }
                    case 3: {
                        grid[selX][selY].paint(g, 19 + selX * GAP - animStep, 26 + selY * GAP, true);
                        break;
                    }
                    case 4: {
                        grid[selX][selY].paint(g, 19 + selX * GAP + animStep, 26 + selY * GAP, true);
                        break;
                    }
                }
                animStep += 5;
                break;
            }
            case 2: {
                // Second stage: the flag survived a whole drawing pass, so each marked cell is
                // emptied, its state reset and filledCells lowered by one.
                if (this.pendingUpdate) {
                    // Resetting both times delays the idle hint by 5 s after each clear.
                    lastHintTime = (lastInputTime = System.currentTimeMillis());
                    animStep = 0;
                    for (short rx = 0; rx < GRID_SIZE; ++rx) {
                        for (short ry = 0; ry < GRID_SIZE; ++ry) {
                            if (grid[rx][ry].marked) {
                                grid[rx][ry].marked = false;
                                grid[rx][ry].kind = STATUS_EMPTY;
                                grid[rx][ry].state = 0;
                                --filledCells;
                            }
                        }
                    }
                    phase = 0;
                    // A state-4 recolour can create new runs, so findMatches runs again on the
                    // emptied board. Otherwise a clear that followed a held special ball goes on
                    // to phase 4 to spawn balls, and a clear from a plain move returns to phase 0
                    // with no new balls.
                    if (this.chainPending) {
                        this.chainPending = false;
                        if (this.findMatches()) {
                            this.pendingUpdate = false;
                            SpriteData.tick = 0;
                            Sounds.play(3);
                            phase = 2;
                        }
                    } else if (holding) {
                        phase = 4;
                        SpriteData.tick = 0;
                        this.pendingUpdate = false;
                    }
                    for (short x = 0; x < GRID_SIZE; ++x) {
                        for (short y = 0; y < GRID_SIZE; ++y) {
                            if (grid[x][y].pending || grid[x][y].kind != STATUS_EMPTY) {
                                grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                            }
                        }
                    }
                } else {
                    // First stage: set the flag, then draw; any marked ball whose paintIcon
                    // returns true clears it again, so this stage repeats each frame until one
                    // passes with no paintIcon returning true.
                    this.pendingUpdate = true;
                    for (short x = 0; x < GRID_SIZE; ++x) {
                        for (short y = 0; y < GRID_SIZE; ++y) {
                            if (!grid[x][y].marked) {
                                if (grid[x][y].kind != STATUS_EMPTY || grid[x][y].pending) {
                                    grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                                }
                            } else if (grid[x][y].kind != STATUS_EMPTY) {
                                if (grid[x][y].paintIcon(g, 19 + x * GAP, 26 + y * GAP)) {
                                    this.pendingUpdate = false;
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Once a spawn animation has been drawn and the sprite in lastSprite reports
                // finished, every queued ball is placed and counted in filledCells.
                if (this.pendingUpdate && SpriteData.isFinished(lastSprite, 0)) {
                    for (short x = 0; x < GRID_SIZE; ++x) {
                        for (short y = 0; y < GRID_SIZE; ++y) {
                            if (grid[x][y].pending) {
                                grid[x][y].applyQueued();
                                ++filledCells;
                            }
                        }
                    }
                    // All queued balls are placed by now, so 100 - filledCells cells are free and
                    // addNewCells is never asked for more, which its retry loop needs: 97 filled
                    // gets 3, 98 gets 2, 99 gets 1, 100 gets none.
                    if (filledCells < 98) {
                        addNewCells((short) 3);
                    } else if (filledCells == 98) {
                        addNewCells((short) 2);
                    } else if (filledCells == 99) {
                        addNewCells((short) 1);
                    }
                    // New balls can complete runs, which then clear with no move by the player.
                    if (this.findMatches()) {
                        this.pendingUpdate = false;
                        SpriteData.tick = 0;
                        Sounds.play(3);
                        phase = 2;
                    } else {
                        phase = 0;
                    }
                    for (short x = 0; x < GRID_SIZE; ++x) {
                        for (short y = 0; y < GRID_SIZE; ++y) {
                            if (grid[x][y].pending || grid[x][y].kind != STATUS_EMPTY) {
                                grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                            }
                        }
                    }
                } else {
                    // First stage: draws each queued ball's spawn animation by its queued kind and
                    // each placed ball normally; the first animation drawn fixes lastSprite and
                    // sets the flag.
                    for (short x = 0; x < GRID_SIZE; ++x) {
                        for (short y = 0; y < GRID_SIZE; ++y) {
                            if (grid[x][y].pending) {
                                this.hasSprite = true;
                                // Queued kinds 1 to 6 map to sprites 5, 0, 1, 3, 2 and 4; any
                                // other kind draws nothing for that cell.
                                switch (grid[x][y].getQueuedKind()) {
                                    case 1: {
                                        this.spriteIndex = 5;
                                        break;
                                    }
                                    case 2: {
                                        this.spriteIndex = 0;
                                        break;
                                    }
                                    case 3: {
                                        this.spriteIndex = 1;
                                        break;
                                    }
                                    case 4: {
                                        this.spriteIndex = 3;
                                        break;
                                    }
                                    case 5: {
                                        this.spriteIndex = 2;
                                        break;
                                    }
                                    case 6: {
                                        this.spriteIndex = 4;
                                        break;
                                    }
                                    default: {
                                        this.hasSprite = false;
                                        break;
                                    }
                                }
                                if (this.hasSprite) {
                                    SpriteData.drawAnim(g, this.spriteIndex, 19 + x * GAP + 1, 26 + y * GAP, 0, false, viewport);
                                    if (!this.pendingUpdate) {
                                        this.pendingUpdate = true;
                                        lastSprite = this.spriteIndex;
                                    }
                                }
                            } else if (grid[x][y].kind != STATUS_EMPTY) {
                                grid[x][y].paint(g, 19 + x * GAP, 26 + y * GAP);
                            }
                        }
                    }
                    break;
                }
                break;
            }
        }
        SpriteData.drawSprite(g, 92, 112, 145, 20, viewport, false);
        SpriteData.drawSprite(g, 94, 5, 145, 20, viewport, false);
    }

    /**
     * Loads resources one step at a time: step 1 loads the sprite data named "ch" and step 2
     * creates the sound players, while every other step does nothing. A failed sprite load is
     * printed and the step returns normally.
     */
    @Override
    public final void onSplashStep(final int step) {
        switch (step) {
            case 0: {
                return;
            }
            case 1: {
                try {
                    SpriteData.load("ch");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 2: {
                Sounds.loadPlayers();
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void onLevelSelected(final int level) {
        // Resets the board, score and timers for the given level. Free play (-42) takes lineLength
        // and specialChance from levelSlot; other levels read levelTable rows in the order
        // lineLength, specialChance, forcedKind, timeLimit, targetScore. It places 5 balls, queues 3
        // pending, and loads the grid image that matches lineLength.
        lastKind = 2;
        // The three times share one value so the clock starts at zero and the idle hint waits its
        // full 5 s.
        lastInputTime = (lastHintTime = (startTime = System.currentTimeMillis()));
        score = 0L;
        // A fresh array replaces any earlier board; every cell is created empty below before balls
        // are placed.
        grid = new Cell[GRID_SIZE][GRID_SIZE];
        cursorX = (cursorY = 0);
        filledCells = 0;
        levelId = level;
        switch (levelId) {
            case -42: {
                forcedKind = 0;
                if (specialChance != -1) {
                    // -1 in specialChance is kept as is here. Any other value becomes 40 /
                    // (levelSlot + 1), for example 20 at levelSlot 1.
                    specialChance = 40 / (levelSlot + 1);
                }
                // levelSlot 0 gives runs of 4, 1 gives 5, and so on.
                lineLength = 4 + levelSlot;
                timeLimit = 0;
                targetScore = 0;
                break;
            }
            default: {
                lineLength = levelTable[levelId][0];
                specialChance = levelTable[levelId][1];
                forcedKind = levelTable[levelId][2];
                timeLimit = levelTable[levelId][3];
                targetScore = levelTable[levelId][4];
                break;
            }
        }
        cursorX = (cursorY = 0);
        phase = 0;
        for (int i = 0; i < GRID_SIZE; ++i) {
            for (int j = 0; j < GRID_SIZE; ++j) {
                grid[i][j] = new Cell((short) 0, (short) 0);
            }
        }
        // Five balls are placed directly rather than queued, with the same special-state roll as
        // addNewCells, so filledCells starts at 5.
        for (int i = 0; i < 5; ++i) {
            short x = randomInt(GRID_SIZE);
            short y = randomInt(GRID_SIZE);
            // The retry loop always ends, since at most four cells are taken while it runs.
            while (grid[x][y].kind != STATUS_EMPTY) {
                x = randomInt(GRID_SIZE);
                y = randomInt(GRID_SIZE);
            }
            grid[x][y].kind = (short) (randomInt(colorCount) + 1);
            short state = 0;
            if (randomInt(100) < specialChance) {
                if (forcedKind != 0) {
                    state = (short) forcedKind;
                } else {
                    state = (short) (randomInt(5) + 1);
                }
                if (state == 5 && randomInt(100) > 25) {
                    state = 0;
                }
            }
            grid[x][y].state = state;
        }
        filledCells = 5;
        // Three more balls are queued as pending; phase 4 places them after the first move that
        // clears nothing.
        addNewCells((short) 3);
        phase = 0;
        running = true;
        // The board image in SpriteData.images[1] is chosen by lineLength; a value outside 4 to 7
        // keeps the image already there, and a load failure is only printed.
        switch (lineLength) {
            case 4: {
                try {
                    SpriteData.images[1] = Image.createImage("/1.png");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                return;
            }
            case 5: {
                try {
                    SpriteData.images[1] = Image.createImage("/1b.png");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                return;
            }
            case 6: {
                try {
                    SpriteData.images[1] = Image.createImage("/1c.png");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                return;
            }
            case 7: {
                try {
                    SpriteData.images[1] = Image.createImage("/1d.png");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Leaving the overlay saves, so onEnterOverlay can restore the game.
     */
    @Override
    public final void onLeaveOverlay() {
        saveGame();
    }

    /**
     * Entering the overlay resumes: both input times are reset so no hint fires at once, and
     * loadGame restores the saved game.
     */
    @Override
    public final void onEnterOverlay() {
        lastHintTime = (lastInputTime = System.currentTimeMillis());
        running = true;
        loadGame();
    }

    /**
     * Draws value right to left with 6-pixel spacing, ending at pos. The loop runs until value is 0
     * and at least pad digits are drawn, so leading zeros pad it. For example 7 with pad 2 draws
     * "07". A negative value gives negative digits that match no case.
     */
    private void drawScore(final Graphics g, long value, int pos, int pad) {
        // pos moves 6 pixels left per digit, so 125 with pad 1 draws 5 at pos, 2 at pos - 6 and 1
        // at pos - 12.
        while (value != 0L || pad > 0) {
            switch ((int) (value % 10L)) {
                case 0: {
                    SpriteData.drawSprite(g, 67, pos, 4, 24, viewport, false);
                    break;
                }
                case 1: {
                    SpriteData.drawSprite(g, 68, pos, 4, 24, viewport, false);
                    break;
                }
                case 2: {
                    SpriteData.drawSprite(g, 69, pos, 4, 24, viewport, false);
                    break;
                }
                case 3: {
                    SpriteData.drawSprite(g, 70, pos, 4, 24, viewport, false);
                    break;
                }
                case 4: {
                    SpriteData.drawSprite(g, 71, pos, 4, 24, viewport, false);
                    break;
                }
                case 5: {
                    SpriteData.drawSprite(g, 72, pos, 4, 24, viewport, false);
                    break;
                }
                case 6: {
                    SpriteData.drawSprite(g, 73, pos, 4, 24, viewport, false);
                    break;
                }
                case 7: {
                    SpriteData.drawSprite(g, 74, pos, 4, 24, viewport, false);
                    break;
                }
                case 8: {
                    SpriteData.drawSprite(g, 75, pos, 4, 24, viewport, false);
                    break;
                }
                case 9: {
                    SpriteData.drawSprite(g, 76, pos, 4, 24, viewport, false);
                    break;
                }
            }
            --pad;
            value /= 10L;
            pos -= 6;
        }
    }

    /**
     * Same digit loop as drawScore, right to left in 6-pixel steps with pad leading zeros, but
     * with sprites 78 to 87; it draws the countdown clock and the points still needed.
     */
    private void drawTimer(final Graphics g, long value, int pos, int pad) {
        while (value != 0L || pad > 0) {
            switch ((int) (value % 10L)) {
                case 0: {
                    SpriteData.drawSprite(g, 78, pos, 4, 24, viewport, false);
                    break;
                }
                case 1: {
                    SpriteData.drawSprite(g, 79, pos, 4, 24, viewport, false);
                    break;
                }
                case 2: {
                    SpriteData.drawSprite(g, 80, pos, 4, 24, viewport, false);
                    break;
                }
                case 3: {
                    SpriteData.drawSprite(g, 81, pos, 4, 24, viewport, false);
                    break;
                }
                case 4: {
                    SpriteData.drawSprite(g, 82, pos, 4, 24, viewport, false);
                    break;
                }
                case 5: {
                    SpriteData.drawSprite(g, 83, pos, 4, 24, viewport, false);
                    break;
                }
                case 6: {
                    SpriteData.drawSprite(g, 84, pos, 4, 24, viewport, false);
                    break;
                }
                case 7: {
                    SpriteData.drawSprite(g, 85, pos, 4, 24, viewport, false);
                    break;
                }
                case 8: {
                    SpriteData.drawSprite(g, 86, pos, 4, 24, viewport, false);
                    break;
                }
                case 9: {
                    SpriteData.drawSprite(g, 87, pos, 4, 24, viewport, false);
                    break;
                }
            }
            --pad;
            value /= 10L;
            pos -= 6;
        }
    }
}
