/*
 * Represents one board cell with a kind and a state, draws it through SpriteData using an image
 * number chosen from those two values, and holds an optional queued replacement. setQueued builds
 * a second Cell and sets pending, paint can preview that cell while pending is set, and
 * applyQueued copies its kind and state back in, so setQueued must come before applyQueued.
 * beginAnimation stores the current SpriteData.tick, and each later paint draws an overlay from
 * that start until SpriteData.isExpired reports it finished. Every instance passes the same static
 * clip array to each draw call.
 */
import javax.microedition.lcdui.Graphics;

public final class Cell
{
    /**
     * Kinds 1 to 6 each map to their own image numbers; 0 counts as empty in trySetKind and is
     * what swapWith leaves behind in the source cell.
     */
    public short kind;
    /**
     * Values 0 to 5 each select a drawing branch in paint; any other value draws no base image,
     * though the overlay in paint still runs.
     */
    public short state;
    /**
     * While set, trySetKind on a state 3 cell still returns true but keeps the current kind;
     * applyQueued and swapWith clear it.
     */
    public boolean locked;
    public boolean pending;
    /**
     * In states 0 to 3 this replaces the static image with an animation; in state 4 it adds a
     * frame on top of the image instead.
     */
    public boolean highlighted;
    public boolean marked;
    public short slot;
    /**
     * Four ints built once in the static block, starting at 0, 0 and using the screen width and
     * height; every draw call in this class gets this same array.
     */
    private static int[] clip;
    /**
     * SpriteData.tick captured by beginAnimation, used as the start frame for isExpired and
     * drawAnimFrame.
     */
    private int frame;
    private boolean animating;
    /**
     * Null until setQueued runs; each setQueued call replaces it with a new Cell.
     */
    private Cell queued;
    
    /**
     * A state 3 cell ignores the request; calling this again while animating restarts the overlay
     * from the current tick.
     */
    public final void beginAnimation() {
        if (this.state != 3) {
            this.animating = true;
            this.frame = SpriteData.tick;
        }
    }
    
    public final void paint(final Graphics g, final int x, final int y) {
        this.paint(g, x, y, false);
    }
    
    /**
     * n3 starts at 5, so a kind outside 1 to 6 falls through every inner switch and draws with
     * that number. Example: state 0, kind 2, not pending, not highlighted gives n3 = 113 and one
     * drawSprite call.
     */
    public final void paint(final Graphics g, final int x, final int y, final boolean hideQueued) {
        int n3 = 5;
        switch (this.state) {
            case 0: {
                // Reads queued.kind with no null check. This relies on pending only ever being set
                // by setQueued, which creates queued in the same step. hideQueued hides the queued
                // preview.
                if (!hideQueued && this.pending) {
                    // A queued kind outside 1 to 6 leaves n3 at 5. The preview is drawn first, so
                    // the cell's own image is painted over it.
                    switch (this.queued.kind) {
                        case 1: {
                            n3 = 101;
                            break;
                        }
                        case 2: {
                            n3 = 111;
                            break;
                        }
                        case 3: {
                            n3 = 121;
                            break;
                        }
                        case 4: {
                            n3 = 116;
                            break;
                        }
                        case 5: {
                            n3 = 126;
                            break;
                        }
                        case 6: {
                            n3 = 106;
                            break;
                        }
                    }
                    SpriteData.drawSprite(g, n3, x, y, 3, Cell.clip, false);
                }
                // The highlight animation replaces the plain image, and the preview drawn above
                // stays underneath it.
                if (this.highlighted) {
                    switch (this.kind) {
                        case 1: {
                            n3 = 18;
                            break;
                        }
                        case 2: {
                            n3 = 14;
                            break;
                        }
                        case 3: {
                            n3 = 15;
                            break;
                        }
                        case 4: {
                            n3 = 17;
                            break;
                        }
                        case 5: {
                            n3 = 16;
                            break;
                        }
                        case 6: {
                            n3 = 13;
                            break;
                        }
                    }
                    SpriteData.drawAnim(g, n3, x, y, 0, false, Cell.clip);
                    // This break leaves the state switch only, so the overlay check after the
                    // switch still runs.
                    break;
                }
                switch (this.kind) {
                    case 1: {
                        n3 = 103;
                        break;
                    }
                    case 2: {
                        n3 = 113;
                        break;
                    }
                    case 3: {
                        n3 = 123;
                        break;
                    }
                    case 4: {
                        n3 = 118;
                        break;
                    }
                    case 5: {
                        n3 = 128;
                        break;
                    }
                    case 6: {
                        n3 = 108;
                        break;
                    }
                }
                SpriteData.drawSprite(g, n3, x, y, 3, Cell.clip, false);
                break;
            }
            // States 1 and 2 draw the same base as state 0, without the queued preview, and then
            // add one more animation.
            case 1: {
                if (this.highlighted) {
                    switch (this.kind) {
                        case 1: {
                            n3 = 18;
                            break;
                        }
                        case 2: {
                            n3 = 14;
                            break;
                        }
                        case 3: {
                            n3 = 15;
                            break;
                        }
                        case 4: {
                            n3 = 17;
                            break;
                        }
                        case 5: {
                            n3 = 16;
                            break;
                        }
                        case 6: {
                            n3 = 13;
                            break;
                        }
                    }
                    SpriteData.drawAnim(g, n3, x, y, 0, false, Cell.clip);
                }
                else {
                    switch (this.kind) {
                        case 1: {
                            n3 = 103;
                            break;
                        }
                        case 2: {
                            n3 = 113;
                            break;
                        }
                        case 3: {
                            n3 = 123;
                            break;
                        }
                        case 4: {
                            n3 = 118;
                            break;
                        }
                        case 5: {
                            n3 = 128;
                            break;
                        }
                        case 6: {
                            n3 = 108;
                            break;
                        }
                    }
                    SpriteData.drawSprite(g, n3, x, y, 3, Cell.clip, false);
                }
                // Drawn after the base image so it sits on top, one pixel higher.
                SpriteData.drawAnim(g, 21, x, y - 1, 0, false, Cell.clip);
                break;
            }
            case 2: {
                if (this.highlighted) {
                    switch (this.kind) {
                        case 1: {
                            n3 = 18;
                            break;
                        }
                        case 2: {
                            n3 = 14;
                            break;
                        }
                        case 3: {
                            n3 = 15;
                            break;
                        }
                        case 4: {
                            n3 = 17;
                            break;
                        }
                        case 5: {
                            n3 = 16;
                            break;
                        }
                        case 6: {
                            n3 = 13;
                            break;
                        }
                    }
                    SpriteData.drawAnim(g, n3, x, y, 0, false, Cell.clip);
                }
                else {
                    switch (this.kind) {
                        case 1: {
                            n3 = 103;
                            break;
                        }
                        case 2: {
                            n3 = 113;
                            break;
                        }
                        case 3: {
                            n3 = 123;
                            break;
                        }
                        case 4: {
                            n3 = 118;
                            break;
                        }
                        case 5: {
                            n3 = 128;
                            break;
                        }
                        case 6: {
                            n3 = 108;
                            break;
                        }
                    }
                    SpriteData.drawSprite(g, n3, x, y, 3, Cell.clip, false);
                }
                SpriteData.drawAnim(g, 22, x, y - 1, 0, false, Cell.clip);
                break;
            }
            // A highlighted state 3 cell draws a single animation in place of the kind-specific
            // image.
            case 3: {
                if (this.highlighted) {
                    SpriteData.drawAnim(g, 20, x, y, 0, false, Cell.clip);
                    break;
                }
                switch (this.kind) {
                    case 1: {
                        n3 = 60;
                        break;
                    }
                    case 2: {
                        n3 = 63;
                        break;
                    }
                    case 3: {
                        n3 = 61;
                        break;
                    }
                    case 4: {
                        n3 = 65;
                        break;
                    }
                    case 5: {
                        n3 = 64;
                        break;
                    }
                    case 6: {
                        n3 = 62;
                        break;
                    }
                }
                SpriteData.drawSprite(g, n3, x, y, 3, Cell.clip, false);
                break;
            }
            // State 4 has its own image numbers, and its highlight adds frame 2 of animation 23
            // from start 0 over the image rather than replacing it.
            case 4: {
                switch (this.kind) {
                    case 1: {
                        n3 = 38;
                        break;
                    }
                    case 2: {
                        n3 = 39;
                        break;
                    }
                    case 3: {
                        n3 = 37;
                        break;
                    }
                    case 4: {
                        n3 = 42;
                        break;
                    }
                    case 5: {
                        n3 = 40;
                        break;
                    }
                    case 6: {
                        n3 = 41;
                        break;
                    }
                }
                SpriteData.drawSprite(g, n3, x, y, 3, Cell.clip, false);
                if (this.highlighted) {
                    SpriteData.drawAnimFrame(g, 23, x, y, 0, 2, false, Cell.clip);
                    break;
                }
                break;
            }
            // State 5 ignores both kind and highlight.
            case 5: {
                SpriteData.drawAnim(g, 19, x, y, 0, false, Cell.clip);
                break;
            }
        }
        // This runs after any state branch. Once the overlay expires, animating is cleared and
        // nothing is drawn on that call.
        if (this.animating) {
            if (SpriteData.isExpired(23, this.frame, 2)) {
                this.animating = false;
                return;
            }
            SpriteData.drawAnimFrame(g, 23, x, y, this.frame, 2, false, Cell.clip);
        }
    }
    
    /**
     * Returns whether anything was drawn: false for state 5 or when SpriteData.isFinished reports
     * the chosen animation done. n3 starts at 0, so a kind outside 1 to 6 queries number 0.
     */
    public final boolean paintIcon(final Graphics g, final int x, final int y) {
        int n3 = 0;
        switch (this.state) {
            case 5: {
                return false;
            }
            default: {
                switch (this.kind) {
                    case 1: {
                        n3 = 11;
                        break;
                    }
                    case 2: {
                        n3 = 6;
                        break;
                    }
                    case 3: {
                        n3 = 7;
                        break;
                    }
                    case 4: {
                        n3 = 9;
                        break;
                    }
                    case 5: {
                        n3 = 8;
                        break;
                    }
                    case 6: {
                        n3 = 10;
                        break;
                    }
                }
                if (SpriteData.isFinished(n3, 0)) {
                    return false;
                }
                SpriteData.drawAnim(g, n3, x, y, 0, false, Cell.clip);
                return true;
            }
        }
    }
    
    /**
     * Returns whether the cell accepts newKind. Checks run in order: an empty cell refuses even in
     * state 3; state 3 accepts any kind and takes it unless locked; state 5 refuses; any other
     * state accepts only an equal kind and changes nothing. Example: kind 2 in state 0 returns
     * true for 2 and false for 4.
     */
    public final boolean trySetKind(final short newKind) {
        if (this.kind == 0) {
            return false;
        }
        if (this.state == 3) {
            if (!this.locked) {
                this.kind = newKind;
            }
            return true;
        }
        if (this.state == 5) {
            return false;
        }
        if (this.kind == newKind) {
            return true;
        }
        return false;
    }
    
    /**
     * highlighted, marked and animating start false and queued starts null, so getQueuedKind
     * returns 0 until setQueued is called.
     */
    public Cell(final short kind, final short state) {
        this.frame = 0;
        this.animating = false;
        this.kind = kind;
        this.state = state;
        this.locked = false;
        this.pending = false;
        this.slot = -1;
    }
    
    /**
     * Any earlier queued cell is dropped. The new cell gets the constructor defaults, including
     * slot -1.
     */
    public final void setQueued(final short kind, final short state) {
        this.queued = new Cell(kind, state);
        this.pending = true;
    }
    
    /**
     * queued is not cleared here, so getQueuedKind and getQueuedState still report the applied
     * values afterwards. highlighted is left as it was.
     */
    public final void applyQueued() {
        this.kind = this.queued.kind;
        this.state = this.queued.state;
        this.pending = false;
        this.locked = false;
    }
    
    // Moves this cell's kind and state into the given cell and clears this one.
    public final void swapWith(final Cell cell) {
        // Only this cell's flags are reset; the target keeps its own highlighted, locked, pending
        // and queued. If cell is this same object, the later assignments leave kind and state at
        // 0.
        cell.kind = this.kind;
        this.kind = 0;
        cell.state = this.state;
        this.state = 0;
        this.highlighted = false;
        this.animating = false;
        this.locked = false;
    }
    
    /**
     * Returns 0 both when nothing was queued and when the queued kind is 0 itself.
     */
    public final short getQueuedKind() {
        if (this.queued == null) {
            return 0;
        }
        return this.queued.kind;
    }
    
    public final short getQueuedState() {
        if (this.queued == null) {
            return 0;
        }
        return this.queued.state;
    }
    
    static {
        // The screen size is read once when the class initializes; the array is not rebuilt
        // afterwards.
        Cell.clip = new int[] { 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight };
    }
}
