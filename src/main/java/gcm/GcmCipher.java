package gcm;

import javax.crypto.AEADBadTagException;

import engine.BlockEngine;
import gcmmath.GcmMath;
import ghash.GhashMultiplier;
import util.ByteUtil;

/**
 * AES-GCM decryption, streamed. RytPackCrypto sets every field itself (key schedule, H table,
 * J0, counter, hashes), then feeds the AAD, the ciphertext and finally the 16-byte tag through
 * {@link #processBytes}; {@link #doFinal} decrypts the last partial block and checks the tag.
 *
 * Because the tag arrives through processBytes, the last macSize bytes seen are always held back
 * in {@link #bufBlock} (block + macSize = 32 bytes): a block is decrypted only once 16 more bytes
 * follow it.
 */
public final class GcmCipher {

    public BlockEngine engine;
    public GhashMultiplier multiplier;
    public boolean forEncryption;
    public boolean initialised;
    public int macSize;
    public byte[] macBlock;
    public byte[] nonce;
    public byte[] initialAad;
    public byte[] hashKey;
    public Object cachedExp;
    /** J0, the pre-counter block; E(J0) masks the tag. */
    public byte[] j0;
    /** Counter block; the first keystream block comes from inc32(J0). */
    public byte[] counter;
    /** GHASH running over AAD then ciphertext. */
    public byte[] tagHash;
    /** GHASH over the AAD alone. */
    public byte[] aadHash;
    public byte[] aadHashPre;
    public byte[] aadBlock;
    public int aadBlockPos;
    public long aadLength;
    public long aadLengthPre;
    /** Counter blocks still allowed before the 32-bit counter would wrap (starts at -2 = 2^32 - 2). */
    public int blocksRemaining;
    public byte[] bufBlock;
    public int bufOff;
    /** Ciphertext bytes hashed so far. */
    public long totalLength;

    private boolean aadDone;

    /** y = (y ^ b[off .. off + len)) * H, a block padded with zeros when len < 16. */
    public void ghashPartial(int off, int len, byte[] y, byte[] b) {
        GcmMath.xor(y, b, off, len);
        multiplier.multiplyH(y);
    }

    public void processAad(byte[] in, int len) {
        for (int i = 0; i < len; i++) {
            aadBlock[aadBlockPos++] = in[i];
            if (aadBlockPos == 16) {
                ghashPartial(0, 16, aadHash, aadBlock);
                aadBlockPos = 0;
            }
        }
        aadLength += len;
    }

    /** Closes the AAD (a last partial block is hashed zero-padded) and starts the data hash from it. */
    private void finishAad() {
        if (aadDone) {
            return;
        }
        if (aadBlockPos > 0) {
            ghashPartial(0, aadBlockPos, aadHash, aadBlock);
            aadBlockPos = 0;
        }
        System.arraycopy(aadHash, 0, tagHash, 0, 16);
        aadDone = true;
    }

    /** inc32 of the counter, then its encryption: the next keystream block. */
    private byte[] nextKeyStream() {
        if (blocksRemaining == 0) {
            throw new IllegalStateException("GCM counter exhausted");
        }
        blocksRemaining--;
        for (int i = 15; i >= 12; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
        byte[] ks = new byte[16];
        engine.encryptBlock(counter, ks);
        return ks;
    }

    /** Hashes then decrypts len (at most 16) ciphertext bytes of in at inOff into out at outOff. */
    private void decryptBlock(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] ks = nextKeyStream();
        ghashPartial(inOff, len, tagHash, in);
        for (int i = 0; i < len; i++) {
            out[outOff + i] = (byte) (in[inOff + i] ^ ks[i]);
        }
        totalLength += len;
    }

    /** Takes len bytes of in; writes whole decrypted blocks to out and returns their count. */
    public int processBytes(int len, byte[] in, byte[] out) {
        finishAad();
        int outOff = 0;
        for (int i = 0; i < len; ) {
            int n = Math.min(len - i, bufBlock.length - bufOff);
            System.arraycopy(in, i, bufBlock, bufOff, n);
            bufOff += n;
            i += n;
            if (bufOff == bufBlock.length) {
                decryptBlock(bufBlock, 0, 16, out, outOff);
                outOff += 16;
                System.arraycopy(bufBlock, 16, bufBlock, 0, bufOff - 16);
                bufOff -= 16;
            }
        }
        return outOff;
    }

    /**
     * Decrypts the held-back partial block, then compares the tag: GHASH of the bit lengths,
     * masked with E(J0). A mismatch (wrong key, changed or missing byte) throws.
     */
    public int doFinal(byte[] out) throws AEADBadTagException {
        finishAad();
        if (bufOff < macSize) {
            throw new AEADBadTagException("GCM data too short");
        }
        int partial = bufOff - macSize;
        if (partial > 0) {
            decryptBlock(bufBlock, 0, partial, out, 0);
        }
        byte[] lengths = new byte[16];
        ByteUtil.putLongBigEndian(aadLength * 8, lengths, 0);
        ByteUtil.putLongBigEndian(totalLength * 8, lengths, 8);
        ghashPartial(0, 16, tagHash, lengths);
        byte[] tag = new byte[16];
        engine.encryptBlock(j0, tag);
        GcmMath.xor(tag, tagHash);
        macBlock = tag;
        int diff = 0;
        for (int i = 0; i < macSize; i++) {
            diff |= tag[i] ^ bufBlock[partial + i];
        }
        bufOff = 0;
        if (diff != 0) {
            // The output written so far is unauthenticated; the caller deletes it.
            throw new AEADBadTagException("GCM tag mismatch");
        }
        return partial;
    }
}
