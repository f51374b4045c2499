package ghash;

import util.ByteUtil;

/**
 * Multiplication by the hash subkey H in GF(2^128), GCM's bit order (bit 0 of a block is the
 * high bit of byte 0 and stands for x^0).
 *
 * RytPackCrypto builds {@link #table}: entry b (0..255) is H times the byte b read as a
 * polynomial of degree below 8, the byte's high bit standing for x^0 and its low bit for x^7
 * (entry 1 = H*x^7, entry 128 = H). Each entry is the product as two big-endian longs.
 */
public final class GhashMultiplier {

    /** 256 entries of {high long, low long}; filled by RytPackCrypto. */
    public long[][] table;

    /** The H the table was built from; RytPackCrypto keeps the table while H is unchanged. */
    public byte[] hashKey;

    /** The arguments carry nothing the table needs; RytPackCrypto passes (19, null). */
    public GhashMultiplier(int flags, Object unused) {
    }

    /**
     * x = x * H. Byte k of x contributes table[x[k]] * x^(8k), so Horner's rule runs from byte
     * 15 down to byte 0 with one multiplication by x^8 between bytes.
     */
    public void multiplyH(byte[] x) {
        long[] t = table[x[15] & 0xff];
        long z0 = t[0];
        long z1 = t[1];
        for (int i = 14; i >= 0; i--) {
            // Times x^8: a right shift by 8; the 8 bits pushed past x^127 come back reduced by
            // x^128 = 1 + x + x^2 + x^7.
            long c = z1 << 56;
            z1 = z1 >>> 8 | z0 << 56;
            z0 = z0 >>> 8 ^ c ^ c >>> 1 ^ c >>> 2 ^ c >>> 7;
            t = table[x[i] & 0xff];
            z0 ^= t[0];
            z1 ^= t[1];
        }
        ByteUtil.putLongBigEndian(z0, x, 0);
        ByteUtil.putLongBigEndian(z1, x, 8);
    }
}
