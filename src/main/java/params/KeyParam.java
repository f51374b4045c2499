package params;

/**
 * The raw AES key handed to {@link engine.BlockEngine#setKey}.
 */
public final class KeyParam {

    public final byte[] key;

    public KeyParam(byte[] key) {
        this.key = key;
    }
}
