// Replacement for the IPMI library's byte helpers (IPMI library, not served by any registry).
package ni.ipmilib.utils;

/**
 * Little-endian reads and array copies on IPMI message data.
 */
public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    /** The unsigned 2-byte little-endian value at offset. */
    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /** The unsigned 4-byte little-endian value at offset. */
    public static long intFromByteArrayLsbFirst(byte[] data, int offset) {
        return int2FromByteArrayLsbFirst(data, offset) | ((long) int2FromByteArrayLsbFirst(data, offset + 2) << 16);
    }

    public static void copyByteArrayToArray(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
