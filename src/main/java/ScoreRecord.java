/**
 * One records-table entry: a name of up to eight glyph codes, unused slots keeping -1, and its
 * score.
 */
final class ScoreRecord {
    public byte[] name = {-1, -1, -1, -1, -1, -1, -1, -1};
    public long score = 0;

    /**
     * Copies bytes over the first slots of name, so a shorter array leaves the later slots at -1.
     */
    ScoreRecord(GameCanvas canvas, byte[] bytes, long value) {
        // Throws if bytes is longer than eight.
        System.arraycopy(bytes, 0, this.name, 0, bytes.length);
        this.score = 0L;
    }
}
