package util;

/**
 * Byte helpers for the GCM code: copies and big-endian packing.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static byte[] cloneBytes(byte[] data) {
        return data == null ? null : data.clone();
    }

    /** 16 bytes to two big-endian longs: bytes 0..7 into x[0], bytes 8..15 into x[1]. */
    public static void bytesToLongs(byte[] bs, long[] x) {
        x[0] = getLongBigEndian(bs, 0);
        x[1] = getLongBigEndian(bs, 8);
    }

    public static long getLongBigEndian(byte[] bs, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = v << 8 | (bs[off + i] & 0xffL);
        }
        return v;
    }

    public static void putLongBigEndian(long v, byte[] bs, int off) {
        for (int i = 7; i >= 0; i--) {
            bs[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
