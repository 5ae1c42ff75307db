/**
 * Holds up to eight key bytes; unused slots keep the value -1.
 */
final class KeyBuffer {
    public byte[] keyBytes = {-1, -1, -1, -1, -1, -1, -1, -1};
    public long offset = 0;

    KeyBuffer(GameCanvas canvas, byte[] bytes, long value) {
        // Throws if bytes is longer than eight.
        System.arraycopy(bytes, 0, this.keyBytes, 0, bytes.length);
        this.offset = 0L;
    }
}
