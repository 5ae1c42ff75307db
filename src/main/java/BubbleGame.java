/*
 * Runs the play loop of a chain-shooting puzzle: a line of coloured pieces moves along a fixed
 * table of track positions while the player turns a launcher at the screen centre and fires pieces
 * into the line. tick reads keys and checks for the end of the level, then runs timed steps:
 * sprite frames, shot movement through moveQueuedBalls, and track movement through advanceTrack,
 * before drawScene renders the frame. A shot that touches the line is inserted and its neighbours
 * are spread apart, and resolveMatches pops runs of three or more of one colour, adds score and
 * sets STATE_POP. drawScene plays the pop animation, then removes the popped pieces and switches
 * to STATE_ADDSINGLE so that advanceTrack closes the gap. All game state lives in static fields,
 * which startLevel resets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game state sits in static fields shared by tick, the track and collision helpers and the
 * renderer, so only one level can be in play at a time.
 */
public final class BubbleGame extends GameScreen implements Runnable {
    /**
     * Reset to zero by startLevel and raised only in resolveMatches; tick copies it into
     * bestScores when the level is cleared.
     */
    public static long score = 0L;
    private static long startTime = 0L;
    /**
     * lastSpawnTime, lastUpdateTime and lastPlaceTime gate advanceTrack, moveQueuedBalls and
     * firing against System.currentTimeMillis().
     */
    public static long lastSpawnTime = 0L;
    public static long lastUpdateTime = 0L;
    private static long lastPlaceTime = 0L;
    private static Random random = new Random();
    /**
     * Pieces on the track, head first: index 0 has the highest position, and each later piece
     * trails about 5 positions behind. Pieces that have not yet entered the track hold negative
     * positions.
     */
    public static Vector sequence = new Vector();
    /**
     * Fired shots still in flight, each steered by its direction and timer until it touches the
     * chain or times out.
     */
    public static Vector queue = new Vector();
    public static Vector effects = new Vector();
    /**
     * Shared by advanceTrack and drawScene, which each start a new enumeration before using it.
     */
    private static Enumeration iterator;
    public static Piece nextPiece;
    public static Piece currentPiece;
    /**
     * Number of pieces still to be spawned; spawnPiece lowers it, and at zero or below colours are
     * taken from the chain instead of spawning.
     */
    public static int remaining;
    /**
     * Launcher angle in degrees, changed in steps of 6 and kept between 0 and 360 inclusive.
     */
    public static int angle = 0;
    /**
     * Steps taken since the last spawn; advanceTrack spawns a piece, or refreshes the colours,
     * each time this reaches 5.
     */
    public static int offset = 0;
    public static final int STATE_GRIDFULL = 0;
    public static final int STATE_POP = 1;
    public static final int STATE_ADDSINGLE = 2;
    public static final int STATE_DEAD = 3;
    public static final int STATE_ADDGRID = 4;
    /**
     * Chosen by the track logic and by drawScene; advanceTrack switches on it to decide how the
     * chain moves each step.
     */
    public static short state = STATE_GRIDFULL;
    public static int cursor;
    /**
     * While true the game logic runs and the full scene is drawn; while false tick only reacts to
     * keys, and drawScene shows a paused overlay.
     */
    public static boolean showingIntro = false;
    public static int centerX;
    public static int centerY;
    /**
     * Set when a kind-4 piece pops; for 10 s after that the track moves at half speed.
     */
    private static long lastSpecialTime;
    /**
     * Set when a kind-1 piece pops; for 5 s after that the track does not move and warning stays
     * true.
     */
    private static long lastBonusTime;
    public static boolean warning = false;
    public static boolean fast = false;
    public static int level = -42;

    public static Image background;

    public static Image levelImage;

    private static long lastFrameTime = 0L;

    /**
     * Generates a random value between 0 and bound - 1.
     */
    public static short randomInt(final int bound) {
        // Masking the sign bit makes the value non-negative before the modulo, so the result lies
        // in 0..bound-1. A bound of 0 throws ArithmeticException, and the cast to short assumes
        // bound is at most 32768.
        return (short) ((random.nextInt() & 0x7FFFFFFF) % bound);
    }

    public BubbleGame() {
        setup(4);
    }

    /**
     * Processes one frame: menu and select keys come first, and the game logic runs only while
     * showingIntro is true. Any Throwable is printed and dropped, so one failing frame does not
     * stop later ticks.
     */
    public final void tick(final Graphics g) {
        try {
            // The menu key toggles between play and the paused overlay, except after the chain has
            // started falling. It also reloads the level data when play resumes.
            if (keys[KEY_MENU] && state != STATE_DEAD) {
                if (showingIntro) {
                    showingIntro = false;
                    this.exitMenu();
                } else {
                    showingIntro = true;
                    this.enterMenu();
                    this.loadLevelData("/-/r" + (level + 1) + ".rm");
                }
                keys[KEY_MENU] = false;
            } else if (keys[KEY_SELECT]) {
                if (showingIntro) {
                    this.exitMenu();
                }
                keys[KEY_SELECT] = false;
                changeScreen(0);
            } else if (showingIntro) {
                boolean levelClear = false;
                boolean levelFailed = false;
                // The level is cleared when levelIndex has reached the end of levels, or when
                // nothing remains to spawn and the chain is empty. It is lost once the tail has
                // fallen past the last track position.
                if (levelIndex == levels.length) {
                    levelClear = true;
                } else if ((state == STATE_DEAD) && (((Piece) sequence.lastElement()).position >= Piece.positionCount)) {
                    // the chain has reached the end of the track
                    levelFailed = true;
                } else if (remaining <= 0 && sequence.size() == 0) {
                    // every piece has been cleared
                    levelClear = true;
                }
                if (levelClear) {
                    if (score > bestScores[level]) {
                        bestScores[level] = score;
                    }
                    // Level 14 is the last one: clearing it does not unlock another level and
                    // leads to a different screen.
                    if (level == unlockedLevels && level != 14) {
                        unlockedLevels++;
                    }
                    saveRecord("qfairy.save");
                    this.finishLevel();
                    if (level == 14) {
                        changeScreen(14);
                    } else {
                        changeScreen(12);
                    }
                } else if (levelFailed) {
                    // On failure only the record is saved; bestScores is not updated.
                    saveRecord("qfairy.save");
                    changeScreen(13);
                    lastLevel = level;
                }
                // Once the head of the chain is within one slot of the final track position, the
                // state becomes STATE_DEAD. From then on advanceTrack pushes every piece forward
                // by 10 each step until the tail passes positionCount.
                if (sequence.size() != 0 && ((Piece) sequence.firstElement()).position >= Piece.positionCount - 1) {
                    state = STATE_DEAD;
                }
                long currentTime = System.currentTimeMillis();
                // Sprite animation frames advance every 150 ms and wrap back to 0 after 999.
                if (lastFrameTime + 150L < currentTime) {
                    Sprites.frame = ++Sprites.frame % 1000;
                    lastFrameTime = currentTime;
                }
                // Shots move every 50 ms, independent of how fast the track moves.
                if (lastUpdateTime + 50L < currentTime) {
                    moveQueuedBalls();
                    lastUpdateTime = currentTime;
                }
                // Within 5 s of a kind-1 pop the track stays still and warning is shown. Otherwise
                // it steps every 250 ms, or every 500 ms with fast set during the 10 s after a
                // kind-4 pop.
                if (lastBonusTime + 5000L < currentTime) {
                    warning = false;
                    int interval;
                    if (lastSpecialTime + 10000L < currentTime) {
                        interval = 1;
                        fast = false;
                    } else {
                        interval = 2;
                        fast = true;
                    }
                    if (lastSpawnTime + 250 * interval < currentTime) {
                        advanceTrack();
                        lastSpawnTime = currentTime;
                    }
                } else {
                    warning = true;
                }
                // Aiming is blocked while the grid is first filling; both the right and up keys
                // turn the launcher clockwise.
                if (state != STATE_ADDGRID) {
                    if (keys[0] || keys[KEY_CW]) {
                        angle += 6;
                        if (angle > 360) {
                            angle -= 360;
                        }
                    }
                    if (keys[KEY_LEFT] || keys[KEY_DOWN]) {
                        angle -= 6;
                        if (angle < 0) {
                            angle += 360;
                        }
                    }
                }
                // A shot goes into the queue only if 300 ms have passed since the last one. The
                // current piece is replaced by the next one even when the shot was not queued.
                if (state != STATE_DEAD && state != STATE_ADDGRID && keys[KEY_FIRE]) {
                    keys[KEY_FIRE] = false;
                    if (lastPlaceTime + 300L < currentTime) {
                        currentPiece.timer = 0;
                        currentPiece.direction = (short) angle;
                        queue.addElement(currentPiece);
                        lastPlaceTime = currentTime;
                    }
                    currentPiece = nextPiece;
                    nextPiece = new Piece(false);
                }
            }
            drawScene(g);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only after every piece has been spawned: rebuilds Piece.colors from the distinct colours of
     * plain (kind 0) pieces left on the track. Current, next and queued shots whose colour no
     * longer appears are recoloured, so the player is never left holding a colour that cannot
     * match. An empty track gives an empty palette and leaves every colour unchanged.
     */
    private static void collectPieceTypes() {
        if (remaining > 0) {
            return;
        }
        Vector vec = new Vector();
        for (int i = 0; i < sequence.size(); i++) {
            Piece piece = (Piece) sequence.elementAt(i);
            // Only kind 0 pieces count; special kinds are not added to the palette.
            if (piece.kind == 0) {
                Short col = new Short(piece.color);
                if (!vec.contains(col)) {
                    vec.addElement(col);
                }
            }
        }
        Piece.colors = new short[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            Piece.colors[i] = ((Short) vec.elementAt(i)).shortValue();
        }
        if (vec.size() != 0) {
            if (!vec.contains(new Short(currentPiece.color))) {
                currentPiece.color = Piece.colors[randomInt(Piece.colors.length)];
            }
            if (!vec.contains(new Short(nextPiece.color))) {
                nextPiece.color = Piece.colors[randomInt(Piece.colors.length)];
            }
            for (int i = 0; i < queue.size(); i++) {
                Piece piece = (Piece) queue.elementAt(i);
                if (!vec.contains(new Short(piece.color))) {
                    piece.color = Piece.colors[randomInt(Piece.colors.length)];
                }
            }
        }
    }

    /**
     * Checks the piece at index, which was just inserted or closed a gap, and pops the run around
     * it. Neighbours count as connected while their positions differ by at most 5. For a plain
     * piece, special pieces inside the run join it and count toward the total of three. For
     * example, with colours A A [A] B at indices 0 to 3, the backward scan reaches index -1 with
     * count 3 and is clamped to 0, and the forward scan stops at B, so indices 0 to 2 pop.
     */
    private static void resolveMatches(final int index) {
        int idx1 = index - 1;
        int idx2 = index + 1;
        int count = 1;
        short color = 0;
        boolean shouldErase = false;
        Piece currentPiece = (Piece) sequence.elementAt(index);
        int lastPos = currentPiece.position;
        int startPos = lastPos;
        // A kind-5 piece always pops: it takes the run on each side whose colour is set by the
        // first plain piece found, and special pieces in between are taken too.
        if (currentPiece.kind == 5) {
            // a kind-5 piece clears the adjacent run of one colour on each side
            shouldErase = true;
            // Walks toward the head; idx1 ends at the first index that belongs to the run.
            while (idx1 >= 0) {
                Piece piece = (Piece) sequence.elementAt(idx1);
                if (piece.position - lastPos <= 5) {
                    lastPos = piece.position;
                    if (piece.kind != 0) {
                        idx1--;
                        continue;
                    }
                    // A colour of 0 means none has been chosen yet, so the first plain neighbour
                    // decides which colour this side clears.
                    if (color == 0) {
                        color = piece.color;
                    }
                    if (piece.color == color) {
                        idx1--;
                        continue;
                    }
                }
                idx1++;
                break;
            }
            if (idx1 < 0) {
                idx1 = 0;
            }
            color = 0;
            lastPos = startPos;
            // Walks toward the tail and stops at a gap, at a piece not yet on the track (negative
            // position) or at another colour; idx2 ends at the last index that belongs to the run.
            while (idx2 < sequence.size()) {
                Piece piece = (Piece) sequence.elementAt(idx2);
                if (lastPos - piece.position > 5 || piece.position < 0) {
                    idx2--;
                    break;
                }
                lastPos = piece.position;
                if (piece.kind != 0) {
                    idx2++;
                    continue;
                }
                if (color == 0) {
                    color = piece.color;
                }
                if (piece.color != color) {
                    idx2--;
                    break;
                }
                idx2++;
            }
            // Clamped because a run that reaches the tail leaves idx2 equal to sequence.size().
            if (idx2 >= sequence.size()) {
                idx2 = sequence.size() - 1;
            }
            for (int i = idx1; i <= idx2; i++) {
                Piece p = (Piece) sequence.elementAt(i);
                p.pop();
            }
        } else {
            // Special pieces of other kinds never start a match on their own.
            if (currentPiece.kind != 0) {
                return;
            }
            short thisColor = currentPiece.color;
            while (idx1 >= 0) {
                Piece piece = (Piece) sequence.elementAt(idx1);
                if (piece.position - lastPos <= 5) {
                    lastPos = piece.position;
                    // Special kinds are treated like the colour being matched, so they extend the
                    // run and count toward the three.
                    if (piece.kind != 0 || piece.color == thisColor) {
                        count++;
                        idx1--;
                        continue;
                    }
                }
                idx1++;
                break;
            }
            if (idx1 < 0) {
                idx1 = 0;
            }
            lastPos = startPos;
            // The counting rules match the backward scan; positions below 0 are off-track pieces
            // and end the run.
            for (; idx2 < sequence.size(); idx2++) {
                Piece piece = (Piece) sequence.elementAt(idx2);
                if (lastPos - piece.position > 5 || piece.position < 0) {
                    idx2--;
                    break;
                }
                lastPos = piece.position;
                if (piece.kind == 0 && piece.color != thisColor) {
                    idx2--;
                    break;
                }
                count++;
            }
            if (idx1 < 0) {
                idx1 = 0;
            }
            // Fewer than three connected pieces leave the chain untouched and shouldErase false,
            // so no score and no state change follow.
            if (count >= 3) {
                shouldErase = true;
                if (idx2 >= sequence.size()) {
                    idx2 = sequence.size() - 1;
                }
                for (int i = idx1; i <= idx2; i++) {
                    Piece p = (Piece) sequence.elementAt(i);
                    p.pop();
                }
            }
        }
        // Scoring starts at 1, adds one per popped piece, 5 per kind-2 blast and 3 per kind-3
        // piece, and each kind-3 piece also doubles the total. For example, three popped pieces
        // with one kind-3 among them give (1 + 3 + 3) * 2 = 14.
        if (shouldErase) {
            currentPiece = (Piece) sequence.elementAt(index);
            // The burst effect is placed at the track position of the matched piece and is skipped
            // at position 0 or below.
            if (currentPiece.position > 0) {
                effects.addElement(new Effect(Piece.positions[currentPiece.position][0],
                        Piece.positions[currentPiece.position][1]));
            }
            int multiplier = 1;
            int doubleMultiplier = 1;
            // pop() evidently leaves pieces marked flying. A popped kind-2 piece also pops up to
            // three neighbours each side.
            for (int i = 0; i < sequence.size(); i++) {
                // Because the loop runs forward, a kind-2 piece caught by an earlier blast at a
                // later index blasts in turn if it is then flying; kind-2 pieces before i are not
                // visited again.
                currentPiece = (Piece) sequence.elementAt(i);
                if (currentPiece.flying && currentPiece.kind == 2) {
                    // also pops up to three neighbours on each side
                    for (int k = i; k >= i - 3 && k >= 0; k--) {
                        Piece p = (Piece) sequence.elementAt(k);
                        p.pop();
                    }
                    for (int k = i; k <= i + 3 && k < sequence.size(); k++) {
                        Piece p = (Piece) sequence.elementAt(k);
                        p.pop();
                    }
                    multiplier += 5;
                }
            }
            // Popped bonus pieces restart the timers that tick reads: kind 1 stops the track and
            // kind 4 slows it.
            long currentTime = System.currentTimeMillis();
            for (int i = 0; i < sequence.size(); i++) {
                currentPiece = (Piece) sequence.elementAt(i);
                if (currentPiece.flying) {
                    multiplier++;
                    switch (currentPiece.kind) {
                        case 1:
                            lastBonusTime = currentTime;
                            break;
                        case 3:
                            multiplier += 3;
                            doubleMultiplier <<= 1;
                            break;
                        case 4:
                            lastSpecialTime = currentTime;
                            break;
                        default:
                            break;
                    }
                }
            }
            score += (multiplier * doubleMultiplier);
            // STATE_POP makes drawScene play the pop animation and later remove the flying pieces.
            state = STATE_POP;
            Worker.playSound(2);
        }
    }

    /**
     * New pieces join at the tail with a random colour, as chosen by Piece(true).
     */
    private static void spawnPiece() {
        remaining--;
        sequence.addElement(new Piece(true));
    }

    /**
     * Returns true only when the piece is on the track, is not flying and its centre is within 10
     * units of the point (squared distance at most 100).
     */
    private static boolean isHit(final short[] origin, final Piece t) {
        if (t.position < 0 || t.position >= Piece.positionCount) {
            return false;
        }
        if (!t.flying && 10 * 10 >= ((origin[0] - Piece.positions[t.position][0])
                * (origin[0] - Piece.positions[t.position][0]))
                + ((origin[1] - Piece.positions[t.position][1])
                * (origin[1] - Piece.positions[t.position][1]))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the squared distance between the given point and the given piece's
     * center. Returns Integer.MAX_VALUE if the piece is no longer
     * travelling around the track, if the piece is flying or if it is
     * more than 10 units away.
     *
     * @param origin the point
     * @param t the piece
     * @return the squared distance
     */
    private static int distanceSq(final short[] origin, final Piece t) {
        if (t.position < 0 || t.position >= Piece.positionCount) {
            return Integer.MAX_VALUE;
        }
        final int distSq = ((origin[0] - Piece.positions[t.position][0])
                * (origin[0] - Piece.positions[t.position][0]))
                + ((origin[1] - Piece.positions[t.position][1])
                * (origin[1] - Piece.positions[t.position][1]));
        // Using Integer.MAX_VALUE for pieces that are out of range or flying means such a
        // neighbour never looks closer in the comparison in moveQueuedBalls.
        return t.flying || 10 * 10 < distSq ? Integer.MAX_VALUE : distSq;
    }

    /**
     * Advances every queued shot by one timer step, drops shots whose timer has passed height / 5,
     * and tests each remaining shot against the head, the tail, then the middle of the chain. A
     * hit inserts the shot into the sequence, shifts nearby pieces to make room and resolves
     * matches at the new index.
     */
    private static void moveQueuedBalls() {
        int idx1 = 0;

        while (idx1 < queue.size()) {
            Piece currentPiece = (Piece) queue.elementAt(idx1);

            // drop shots that have been flying for too long
            while (idx1 < queue.size() && currentPiece.timer > height / 5) {
                queue.removeElementAt(idx1);
                if (idx1 < queue.size()) {
                    currentPiece = (Piece) queue.elementAt(idx1);
                }
            }
            // The shot's screen point comes from Geometry.pieceOffset, and the timer raised here
            // moves it along its direction.
            currentPiece.timer++;

            // Loops at the same idx1 after a hit, because removing the hit shot moves the next one
            // into that slot. That next shot skips the timer check and increment during this pass.
            while (true) {
                boolean removeQueueEntry = false;

                if (sequence.size() != 0) {
                    int idx2;
                    int pushIndex = -1;
                    boolean shiftLeft = true;
                    int pos;
                    // The head and tail are tested first because they have only one neighbour; the
                    // middle scan uses the distance to each neighbour to pick the side.
                    short[] point = Geometry.pieceOffset(currentPiece);

                    // For a head hit the shot goes in front of the head unless the second piece is
                    // also within reach.
                    if (isHit(point, (Piece) sequence.firstElement())) {
                        shiftLeft = sequence.size() == 1 ||
                            !isHit(point, (Piece) sequence.elementAt(1));
                        removeQueueEntry = true;
                        pushIndex = 0;
                    } else if (!isHit(point, (Piece) sequence.lastElement())) {
                        // Only indices 1 to size-2 are scanned, so both neighbours used by
                        // distanceSq exist.
                        for (idx2 = 1; idx2 < sequence.size() - 1; idx2++) {
                            if (isHit(point, (Piece) sequence.elementAt(idx2))) {
                                removeQueueEntry = true;
                                pushIndex = idx2;
                                // queued piece will be inserted either before or after
                                shiftLeft = distanceSq(point, (Piece) sequence.elementAt(idx2 - 1)) <
                                        distanceSq(point, (Piece) sequence.elementAt(idx2 + 1));
                                break;
                            }
                        }
                    } else {
                        // For a tail hit the shot goes before the tail only if the piece ahead of
                        // the tail is also within reach; otherwise it is appended after it.
                        shiftLeft = isHit(point,
                            (Piece) sequence.elementAt(sequence.size() - 2));
                        removeQueueEntry = true;
                        pushIndex = sequence.size() - 1;
                    }

                    if (removeQueueEntry) {
                        // shift all positions to the appropriate location
                        if (shiftLeft) {
                            // Inserted before the hit piece, the shot takes a position 2 ahead of
                            // it. Pieces toward the head are pushed forward by 2 while they stay
                            // within 5 of the piece behind them, and pieces behind are pulled back
                            // by 3, each stopping at the first gap of 5 or more.
                            currentPiece.position =
                                ((Piece) sequence.elementAt(pushIndex)).position + 2;
                            sequence.insertElementAt(currentPiece, pushIndex);
                            pos = currentPiece.position;
                            for (idx2 = pushIndex - 1; idx2 >= 0; idx2--) {
                                Piece piece = (Piece) sequence.elementAt(idx2);
                                if (piece.position - pos < 5) {
                                    piece.position += 2;
                                } else {
                                    break;
                                }
                                pos = piece.position;
                            }
                            pos = currentPiece.position;
                            for (idx2 = pushIndex + 1; idx2 < sequence.size(); idx2++) {
                                Piece piece = (Piece) sequence.elementAt(idx2);
                                if (pos - piece.position < 5) {
                                    piece.position -= 3;
                                } else {
                                    break;
                                }
                                pos = piece.position;
                                // When the tail has moved back to within 5 of the track start,
                                // offset is synced to it so the next spawn keeps the 5-position
                                // spacing.
                                if (idx2 == sequence.size() - 1 && piece.position <= 5) {
                                    offset = piece.position;
                                }
                            }
                        } else {
                            // Inserted after the hit piece, the shot takes a position 3 behind it,
                            // and the same push-forward and pull-back rules start from the hit
                            // piece and from the piece after the shot.
                            currentPiece.position =
                                ((Piece) sequence.elementAt(pushIndex)).position - 3;
                            sequence.insertElementAt(currentPiece, pushIndex + 1);
                            pos = currentPiece.position;
                            for (idx2 = pushIndex; idx2 >= 0; idx2--) {
                                Piece piece = (Piece) sequence.elementAt(idx2);
                                if (piece.position - pos < 5) {
                                    piece.position += 2;
                                } else {
                                    break;
                                }
                                pos = piece.position;
                            }
                            pos = currentPiece.position;
                            if (pushIndex + 1 == sequence.size() - 1 && pos <= 5) {
                                offset = pos;
                            }
                            for (idx2 = pushIndex + 2; idx2 < sequence.size(); idx2++) {
                                Piece piece = (Piece) sequence.elementAt(idx2);
                                if (pos - piece.position < 5) {
                                    piece.position -= 3;
                                } else {
                                    break;
                                }
                                pos = piece.position;
                                if (idx2 == sequence.size() - 1 && piece.position <= 5) {
                                    offset = piece.position;
                                }
                            }
                        }
                        // The new piece's index depends on which side it was inserted, and it must
                        // be resolved after the positions have been shifted.
                        resolveMatches((shiftLeft) ? pushIndex : pushIndex + 1);
                    }
                }

                // A shot that missed stays in the queue and idx1 moves on to the next one.
                if (removeQueueEntry) {
                    queue.removeElementAt(idx1);
                    if (idx1 < queue.size()) {
                        // check the next queued piece at the same index
                        currentPiece = (Piece) queue.elementAt(idx1);
                        continue;
                    }
                }
                idx1++;
                break;
            }
        }
    }

    /**
     * Moves the chain one step according to state. Then, whenever offset has reached 5, it spawns
     * the next piece, or refreshes the colour palette once nothing remains to spawn or the chain
     * is falling.
     */
    private static void advanceTrack() {
        switch (state) {
        case STATE_GRIDFULL: {
            // Normal movement: every piece advances one position, and pieces still before the
            // track start are kept 5 apart behind the last piece on the track.
            offset++;
            // An empty chain forces offset to 5 so that the spawn step below runs at once.
            if (sequence.size() == 0) {
                offset = 5;
                break;
            }
            int prev = ((Piece) sequence.firstElement()).position + 1;
            boolean backToZero = false;
            for (int i = 0; i < sequence.size(); i++) {
                Piece currentPiece = (Piece) sequence.elementAt(i);
                // Kind 5 lasts only until the next normal step, when it turns back into a plain
                // piece.
                if (currentPiece.kind == 5) {
                    currentPiece.kind = 0;
                }
                if (backToZero) {
                    currentPiece.position = prev - 5;
                    prev = currentPiece.position;
                } else {
                    currentPiece.position++;
                    // The first piece still below 0 is snapped to 0, or to 5 behind the previous
                    // piece if that is nearer, and offset takes the difference. For example, with
                    // the previous piece at 12 and this one at -2, it moves to 0 and offset
                    // changes by -2.
                    if (currentPiece.position < 0) {
                        int pos = currentPiece.position;
                        backToZero = true;
                        currentPiece.position =  i == 0 || prev > 5 ?
                                0 : prev - 5;
                        offset += pos - currentPiece.position;
                        while (offset >= 5) {
                            offset -= 5;
                        }
                    }
                    prev = currentPiece.position;
                }
            }
            // A negative offset with the tail already on the track is replaced by the tail's
            // position so that spawning stays in step.
            if (((Piece) sequence.lastElement()).position >= 0 && offset < 0) {
                offset = ((Piece) sequence.lastElement()).position;
            }
            break;
        }
        // Gap closing after a pop: the pieces before the first gap wider than 5 are pulled back
        // until the gap is exactly 5, and then the pieces that meet are checked for a match.
        case STATE_ADDSINGLE: {
            boolean laggingBehind = false;
            if (remaining > 0) {
                if (sequence.size() == 0) {
                    offset = 5;
                    state = STATE_GRIDFULL;
                    break;
                } else if (((Piece) sequence.lastElement()).position >= 5) {
                    spawnPiece();
                    offset = 0;
                }
            }
            int prev = 0;
            int i = 1;
            int dist = 2;
            if (sequence.size() != 0) {
                prev = ((Piece) sequence.firstElement()).position;
            }
            while (i < sequence.size()) {
                Piece currentPiece = (Piece) sequence.elementAt(i);
                if (prev - currentPiece.position <= 5) {
                    prev = currentPiece.position;
                } else {
                    laggingBehind = true;
                    // A gap of 6 closes by 1 to avoid overshooting; wider gaps close by 2. For
                    // example, 8 becomes 6, then 5 after one more step.
                    dist = (prev - currentPiece.position) == 6 ? 1 : 2;
                    break;
                }
                i++;
            }
            if (laggingBehind) {
                for (int j = 0; j < i; j++) {
                    Piece currentPiece = (Piece) sequence.elementAt(j);
                    currentPiece.position -= dist;
                }
                // Matching only when the gap is exactly 5 lets pieces that come together pop as a
                // combo.
                if (((Piece) sequence.elementAt(i - 1)).position -
                        ((Piece) sequence.elementAt(i)).position == 5) {
                    resolveMatches(i - 1);
                }
            } else {
                // No gap left, so normal movement resumes.
                state = STATE_GRIDFULL;
            }
            break;
        }

        // The whole chain moves 10 positions a step until tick sees the tail past the end and ends
        // the level.
        case STATE_DEAD: //fall down!
            for (iterator = sequence.elements(); iterator.hasMoreElements();) {
                Piece currentPiece = (Piece) iterator.nextElement();
                currentPiece.position += 10;
            }
            break;

        // Opening fill: until 7 pieces exist, the chain moves by 2 then 3 in turn. The step of 3
        // sets offset to 5, so a new piece spawns every two steps and each new piece sits 5
        // positions behind the one before it.
        case STATE_ADDGRID: {
            if (sequence.size() >= 7) {
                state = STATE_GRIDFULL;
            } else {
                int dist = 2;
                if (offset == 0) {
                    offset = 2;
                } else {
                    dist = 3;
                    offset = 5;
                }
                for (int i = 0; i < sequence.size(); i++) {
                    Piece currentPiece = (Piece) sequence.elementAt(i);
                    currentPiece.position += dist;
                }
            }
            break;
        }

        default:
            break;
        }

        // In STATE_DEAD no pieces are spawned, even if some remain.
        if (offset >= 5) {
            offset -= 5;
            if (remaining <= 0 || state == STATE_DEAD) {
                collectPieceTypes();
            } else {
                spawnPiece();
            }
        }
    }

    /**
     * Action 1 loads the sprite set, and action 2 starts a Worker thread and then calls
     * Worker.preload.
     */
    public final void onAction(final int reaction) {
        switch (reaction) {
        case 1:
            try {
                Sprites.loadSprites("ch");
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        case 2:
            new Thread(new Worker()).start();
            Worker.preload();
            break;

        default:
        }
    }

    /**
     * A missing resource gives a null stream to DataInputStream.
     */
    private void loadLevelData(final String file) {
        // The stream is passed to Piece.read and then closed; IOException from the close is only
        // printed.
        InputStream is = getClass().getResourceAsStream(file);
        DataInputStream dis = new DataInputStream(is);
        Piece.read(dis);
        try {
            dis.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all static game state for level id, using levelSetup[id][2] as the number of pieces
     * to spawn. It then starts the opening fill with one piece in STATE_ADDGRID.
     */
    public final void startLevel(final int id) {
        centerX = width / 2;
        centerY = height / 2;

        level = id;
        remaining = levelSetup[level][2];
        queue = new Vector();
        sequence = new Vector();
        effects = new Vector();

        nextPiece = new Piece(false);
        currentPiece = new Piece(false);

        startTime = System.currentTimeMillis();

        lastSpawnTime = startTime;
        // Setting both timers 10 s in the past means neither the freeze nor the slow-down is
        // active at the start.
        lastBonusTime = startTime - 10000L;
        lastSpecialTime = lastBonusTime;

        score = 0L;
        angle = 0;

        // Image loading failures are ignored, and the previous images, if any, are kept.
        try {
            if (level < 5) {
                background = Image.createImage("/-/bg1.png");
            } else {
                background = Image.createImage("/-/bg2.png");
            }
            levelImage = Image.createImage("/-/r" + (level + 1) + ".png");
        } catch (Throwable t) {
        }

        loadLevelData("/-/r" + (level + 1) + ".rm");

        state = STATE_ADDGRID;
        showingIntro = true;
        offset = 0;
        spawnPiece();
    }

    public final void resumeGame() {
        this.exitMenu();
    }

    /**
     * Resets the timers and reloads the level data, then enters the menu with showingIntro set. It
     * does not rebuild the chain.
     */
    public final void retryLevel() {
        centerX = width / 2;
        centerY = height / 2;

        lastSpawnTime = System.currentTimeMillis();
        lastUpdateTime = lastSpawnTime;

        showingIntro = true;
        this.enterMenu();
        this.loadLevelData("/-/r" + (level + 1) + ".rm");
    }

    /**
     * Draws the paused overlay when showingIntro is false. Otherwise it draws the playfield, HUD,
     * shots, chain and effects, and during STATE_POP it also moves the pop animation forward, so
     * that step is tied to the frame rate.
     */
    private void drawScene(final Graphics g) {
        Graphics g2;
        if (!showingIntro) {
            Sprites.drawSprite(g, 94, 0, height,
                            Graphics.BOTTOM | Graphics.LEFT, spriteImage, false);
            Digits.drawDigits(g, 32, width / 2, height / 2, 5);
            return;
        }

        g.setClip(0, 0, width, height);
        g.drawImage(background, 0, 0,
                        Graphics.LEFT | Graphics.TOP);

        Sprites.drawSprite(g, 16, width / 2, height / 2,
                            Graphics.VCENTER | Graphics.HCENTER,
                        spriteImage, false);

        g.setClip(0, 0, width, height);
        // The level image is placed at the offsets in levelSetup[level][0] and [1].
        g.drawImage(levelImage, levelSetup[level][0] , levelSetup[level][1], Graphics.LEFT | Graphics.TOP);

        Sprites.drawSprite(g, 93, 0, height,
                            Graphics.BOTTOM | Graphics.LEFT, spriteImage, false);
        Sprites.drawSprite(g, 92, width, height,
                            Graphics.BOTTOM | Graphics.RIGHT, spriteImage, false);
        // Markers are drawn at the first and last track positions.
        Sprites.drawSprite(g, 15,
                        Piece.positions[0][0],
                        Piece.positions[0][1],
                        Graphics.VCENTER | Graphics.HCENTER,
                        spriteImage, false);
        Sprites.drawSprite(g, 15,
                        Piece.positions[Piece.positionCount - 1][0],
                        Piece.positions[Piece.positionCount - 1][1],
                        Graphics.VCENTER | Graphics.HCENTER,
                        spriteImage, false);

        // The red aim line follows the launcher angle and is hidden while the chain fills or
        // falls.
        if (state != STATE_DEAD && state != STATE_ADDGRID) {
            short[] point = Geometry.angleOffset(angle);
            g.setClip(0, 0, width, height);

            g.setColor(255, 0, 0);
            g.drawLine(centerX, centerY,
                    centerX + point[0], centerY + point[1]);
        }

        // The current piece sits at the launcher centre, and the next piece is shown in the
        // top-right corner.
        currentPiece.draw(g, width / 2 + 1, height / 2);

        g2 = g;

        Sprites.drawSprite(g2, 16, width - 15, 15,
                            Graphics.VCENTER | Graphics.HCENTER,
                        spriteImage, false);
        nextPiece.draw(g2, width - 15 + 1, 15);

        // The score is drawn in the top-left corner.
        Digits.drawDigits(g2, Digits.toGlyphs(String.valueOf(score)), 15, 15, 4);

        for (int i = 0; i < queue.size(); i++) {
            Piece piece = (Piece) queue.elementAt(i);
            piece.draw(g, Geometry.pieceOffset(piece));
        }

        // Flying pieces are animated by updateAndDraw, and a true result from any of them means
        // the pop is still running. When none report that, the flying pieces are removed, the
        // state moves to STATE_ADDSINGLE and the palette is refreshed.
        if (state == STATE_POP) {
            boolean wasPopped = true;
            for (iterator = sequence.elements(); iterator.hasMoreElements();) {
                Piece piece = (Piece) iterator.nextElement();
                if (!piece.flying) {
                    piece.draw(g);
                } else {
                    if (piece.updateAndDraw(g)) {
                        wasPopped = false;
                    }
                }
            }
            if (wasPopped) {
                state = STATE_ADDSINGLE;

                // The inner while removes consecutive flying pieces without skipping any that
                // slide into slot i.
                for (int i = 0; i < sequence.size(); i++) {
                    while (i < sequence.size() &&
                        ((Piece) sequence.elementAt(i)).flying) {
                        sequence.removeElementAt(i);
                    }
                }
                collectPieceTypes();
            }
        } else {
            for (iterator = sequence.elements(); iterator.hasMoreElements();) {
                Piece p = (Piece) iterator.nextElement();
                p.draw(g);
            }
        }

        g2 = g;
        // Dead effects are removed in place before the live ones are drawn, so effects shrinks as
        // animations end.
        for (int i = 0; i < effects.size(); i++) {
            while (i < effects.size() && !((Effect) effects.elementAt(i)).alive) {
                effects.removeElementAt(i);
            }
            if (i < effects.size()) {
                ((Effect) effects.elementAt(i)).draw(g2);
            }
        }
    }
}
