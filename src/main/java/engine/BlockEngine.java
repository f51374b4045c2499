package engine;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import params.KeyParam;

/**
 * AES block encryption (one 16-byte block at a time) on the JDK's AES/ECB/NoPadding. GCM only
 * ever runs the block cipher forwards, so there is no decrypt direction.
 */
public final class BlockEngine {

    private Cipher cipher;

    public void setKey(KeyParam param) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(param.key, "AES"));
        } catch (Exception e) {
            throw new IllegalArgumentException("AES key rejected: " + e.getMessage(), e);
        }
    }

    /** Encrypts the first 16 bytes of in into out (in and out may be the same array). */
    public void encryptBlock(byte[] in, byte[] out) {
        try {
            cipher.doFinal(in, 0, 16, out, 0);
        } catch (Exception e) {
            throw new IllegalStateException("AES block failed: " + e.getMessage(), e);
        }
    }
}
