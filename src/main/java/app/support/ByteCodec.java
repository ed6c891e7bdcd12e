/*
 * Little-endian reads and writes of 24-, 32- and 56-bit integers at a byte offset, plus a bulk
 * read of eight 32-bit words. Offsets are not checked beyond Java's array bounds.
 */
package app.support;

public abstract class ByteCodec {
    public static int readInt32LE(byte[] buffer, int offset) {
        // The top byte is left unmasked, so its sign carries through the shift; bytes 01 00 00 80
        // give 0x80000001, a negative int.
        return ((buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16)
                | (buffer[offset + 3] << 24));
    }

    public static void writeInt32LE(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
        buffer[offset + 2] = (byte) (value >>> 16);
        buffer[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * All three bytes are masked, so the result always lies in 0 to 16,777,215.
     */
    public static int readUInt24LE(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16);
    }

    /**
     * Only the low 56 bits are stored; bits 56 to 63 of value are dropped.
     */
    public static void writeInt56LE(long value, byte[] buffer, int offset) {
        writeInt32LE((int) value, buffer, offset);
        int high = (int) (value >>> 32);
        buffer[offset + 4] = (byte) high;
        buffer[offset + 5] = (byte) (high >>> 8);
        buffer[offset + 6] = (byte) (high >>> 16);
    }

    /**
     * Fills target[0..7] from buffer bytes 0 to 31; both arrays must be at least that long.
     */
    public static void readWords(byte[] buffer, int[] target) {
        for (int word = 0; word < 8; word++) {
            target[word] = readInt32LE(buffer, word << 2);
        }
    }
}
