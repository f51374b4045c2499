package gcmmath;

/**
 * Block arithmetic of GCM's field GF(2^128): addition is XOR.
 */
public final class GcmMath {

    private GcmMath() {
    }

    /** x ^= y over 16 bytes. */
    public static void xor(byte[] x, byte[] y) {
        for (int i = 0; i < 16; i++) {
            x[i] ^= y[i];
        }
    }

    /** x ^= y[off .. off + len) for a block's first len bytes. */
    public static void xor(byte[] x, byte[] y, int off, int len) {
        for (int i = 0; i < len; i++) {
            x[i] ^= y[off + i];
        }
    }
}
