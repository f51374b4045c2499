/*
 * Reads and decrypts offline dictation packs: a little-endian header followed by AES-GCM
 * ciphertext and a 16-byte tag at the end of the file. parseHeader checks the magic and version,
 * reads the pack id, AAD and nonce, and works out where the ciphertext starts and how long it is.
 * decryptFileTo uses that header to set up the GCM state field by field: it derives the hash key,
 * builds the multiplication table, computes the starting counter block and feeds in the AAD. It
 * then streams the ciphertext in 64 KB chunks to the output file, feeds the tag last and finishes
 * with doFinal. decryptFile wraps this through a temp file for packs of 32 MB or less, and
 * peekPackId reads only the id.
 */
package cn.lorvaren.timeweather;

import android.util.Base64;

import engine.BlockEngine;
import gcm.GcmCipher;
import gcmmath.GcmMath;
import ghash.GhashMultiplier;
import params.KeyParam;
import util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 离线听写包 RYT1 解密(AES-256-GCM)。 布局：magic(4) + version(2 LE) + 保留(2) + pack_id_len(2 LE) +
 * pack_id(utf-8) + aad_len(2 LE) + aad(json) + nonce(12) + ciphertext + tag(16)
 *
 * 大包只用 {@link #decryptFileTo} 流式解到临时文件, {@link #decryptFile}
 * 整包进内存,只用于 ≤32MB 的包。
 */
public final class RytPackCrypto {

    /**
     * First four bytes of every pack; parseHeader and peekPackId reject files that do not start
     * with them.
     */
    private static final byte[] MAGIC = {(byte) 'R', (byte) 'Y', (byte) 'T', (byte) '1'};

    private RytPackCrypto() {}

    /**
     * Result of parseHeader. The ciphertext covers [cipherStart, cipherStart + cipherLen), and the
     * 16-byte tag fills the rest of the file up to fileLen.
     */
    public static final class Header {
        public final String packId;
        public final String aadJson;
        public final byte[] nonce;
        public final byte[] aad;
        public final long cipherStart;
        public final long cipherLen; // 密文长度(不含 16 字节 tag)
        public final long fileLen;

        public Header(String packId, String aadJson, byte[] nonce, byte[] aad,
                long cipherStart, long cipherLen, long fileLen) {
            this.packId = packId;
            this.aadJson = aadJson;
            this.nonce = nonce;
            this.aad = aad;
            this.cipherStart = cipherStart;
            this.cipherLen = cipherLen;
            this.fileLen = fileLen;
        }
    }

    /**
     * Result of decryptFile; plain holds the whole plaintext, so the caller should clear it with
     * wipe after use.
     */
    public static final class Opened {
        public final String packId;
        public final String aadJson;
        public final byte[] plain;

        public Opened(String packId, String aadJson, byte[] plain) {
            this.packId = packId;
            this.aadJson = aadJson;
            this.plain = plain;
        }
    }

    /**
     * Called on the caller's thread during decryptFileTo; values run from 0 to 100, and 100 comes
     * only after the output has been fully written.
     */
    public interface Progress {
        void onPercent(int pct);
    }

    /** base64(32B) -> 32B；为空或解出不是 32 字节返回 null。 */
    public static byte[] decodePackKeyB64(String b64) {
        if (b64 == null || b64.trim().isEmpty()) return null;
        // The standard alphabet. Malformed input throws IllegalArgumentException rather than
        // returning null.
        byte[] k = Base64.decode(b64.trim(), Base64.DEFAULT);
        return k != null && k.length == 32 ? k : null;
    }

    /** 仅读头部(不读密文体),失败抛异常。 */
    public static Header parseHeader(File pack) throws IOException {
        final long fileLen = pack.length();
        // The lower bound rejects files too small to hold a header plus a tag. The upper bound is
        // the same one readAll uses, which keeps its (int) cast of the length in range.
        if (fileLen <= 32 || fileLen > 2100000000L) {
            throw new IllegalStateException("离线听写包大小异常");
        }
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r")) {
            byte[] fixed = new byte[4];
            raf.readFully(fixed);
            if (!startsWith(fixed, MAGIC)) {
                throw new IllegalStateException("离线听写包格式不对");
            }
            byte[] b2 = new byte[2];
            raf.readFully(b2);
            // The version is read before the reserved bytes but checked after them, so a wrong
            // version fails only once the fixed 8 bytes have been read.
            final int version = ByteBuffer.wrap(b2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            // 跳过保留的 2 字节
            raf.readFully(b2);
            if (version != 1) {
                throw new IllegalStateException("离线听写包版本不支持");
            }
            raf.readFully(b2);
            final int packIdLen = ByteBuffer.wrap(b2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            byte[] packIdB = new byte[packIdLen];
            raf.readFully(packIdB);
            final String packId = new String(packIdB, StandardCharsets.UTF_8);
            raf.readFully(b2);
            final int aadLen = ByteBuffer.wrap(b2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            byte[] aadB = new byte[aadLen];
            raf.readFully(aadB);
            final byte[] nonce = new byte[12];
            raf.readFully(nonce);
            final long cipherStart = raf.getFilePointer();
            final long cipherLen = fileLen - cipherStart;
            // Requires at least one ciphertext byte plus the 16-byte tag. Example: packId 5 bytes,
            // aad 10 bytes gives cipherStart = 4+2+2+2+5+2+10+12 = 39; a 100-byte file leaves 61,
            // and the Header records 45 as cipherLen.
            if (cipherLen < 17) {
                throw new IllegalStateException("离线听写包内容不完整");
            }
            final String aadJson = new String(aadB, StandardCharsets.UTF_8);
            return new Header(packId, aadJson, nonce, aadB, cipherStart, cipherLen - 16, fileLen);
        }
    }

    /**
     * 整包解密到内存(仅 ≤32MB;大包走 {@link #decryptFileTo})。
     *
     * @throws IllegalStateException 包过大/格式错
     */
    public static Opened decryptFile(File pack, byte[] key) throws IOException {
        Header h = parseHeader(pack);
        // The limit is applied to the whole file length, header and tag included, not just the
        // plaintext.
        if (h.fileLen > 32L * 1024 * 1024) {
            throw new IllegalStateException("大包请用流式解密");
        }
        // The plaintext goes through a temp file so the streaming path is the only decryption
        // code; the finally block deletes it whether decryption or reading fails or succeeds.
        File tmp = File.createTempFile("ryt_plain_", ".bin");
        try {
            decryptFileTo(pack, key, tmp);
            // 不超过 32MB,可进内存返回 plain
            byte[] plain = readAll(tmp);
            return new Opened(h.packId, h.aadJson, plain);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    /**
     * 流式解密到外部文件(不整包进内存)。 读写或解密失败时删 out 再抛异常。
     *
     * @param progress 0..100 按密文进度回调(可 null)
     */
    public static Header decryptFileTo(File pack, byte[] key, File outFile, Progress progress) {
        RytInstallDebug.log("decryptFileTo begin in=" + RytInstallDebug.fileMB(pack)
                + " freeMB=" + RytInstallDebug.freeDiskMB(outFile != null ? outFile.getParentFile() : null));
        // Any Throwable, including a checked IOException, is rethrown unchanged through
        // sneakyThrow, so this method declares no checked exceptions even though IO failures can
        // escape.
        try {
            if (key == null || key.length != 32) {
                throw new IllegalStateException("离线包密钥无效");
            }
            final Header h = parseHeader(pack);
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("无法写临时文件");
            }
            // Removing an old output up front makes a file that cannot be removed fail here,
            // before any key setup or reading.
            if (outFile.exists() && !outFile.delete()) {
                throw new IllegalStateException("无法清理临时明文包");
            }
            BlockEngine engine = new BlockEngine();
            GcmCipher gcm = new GcmCipher();
            GhashMultiplier multiplier = new GhashMultiplier(19, null);
            gcm.engine = engine;
            gcm.multiplier = multiplier;
            KeyParam keyParam = new KeyParam(key);
            byte[] aad = h.aad == null ? new byte[0] : h.aad;
            byte[] nonceCopy = ByteUtil.cloneBytes(h.nonce);
            byte[] aadCopy = ByteUtil.cloneBytes(aad);
            // 解密模式, tag 16 字节
            gcm.forEncryption = false;
            gcm.macBlock = null;
            gcm.initialised = true;
            byte[] iv = ByteUtil.cloneBytes(nonceCopy);
            gcm.initialAad = ByteUtil.cloneBytes(aadCopy);
            gcm.macSize = 16;
            gcm.bufBlock = new byte[32];
            if (iv == null || iv.length < 1) {
                throw new IllegalArgumentException("IV must be at least 1 byte");
            }
            gcm.nonce = iv;
            engine.setKey(keyParam);
            // 哈希子密钥 H = 用密钥加密全零块
            byte[] hashKey = new byte[16];
            gcm.hashKey = hashKey;
            engine.encryptBlock(hashKey, hashKey);
            long[][] table = multiplier.table;
            buildTable:
            {
                if (table == null) {
                    multiplier.table = new long[256][2];
                } else {
                    byte[] oldKey = multiplier.hashKey;
                    int diff = 0;
                    for (int n = 0; n < 16; n++) {
                        diff |= oldKey[n] ^ hashKey[n];
                    }
                    // 常量时间比较: H 未变则沿用已有乘法表
                    if ((byte) ((diff >>> 1 | diff & 1) - 1 >> 31) != 0) {
                        break buildTable;
                    }
                }
                byte[] keyCopy = new byte[16];
                multiplier.hashKey = keyCopy;
                for (int n = 0; n < 16; n++) {
                    keyCopy[n] = hashKey[n];
                }
                // Entry 1 starts as H loaded into two longs and then multiplied by x^7 in the
                // bit-reflected GF(2^128) field. The right shift by 7 drops seven bits, and the
                // carry terms fold them back in as the field reduction.
                ByteUtil.bytesToLongs(multiplier.hashKey, multiplier.table[1]);
                long[] first = multiplier.table[1];
                long x0 = first[0];
                long x1 = first[1];
                long carry = x1 << 57;
                first[0] = x0 >>> 7 ^ carry ^ carry >>> 1 ^ carry >>> 2 ^ carry >>> 7;
                first[1] = x1 >>> 7 | x0 << 57;
                // 由 H 生成 GHASH 乘法表
                for (int index = 2; index < 256; index += 2) {
                    long[][] tab = multiplier.table;
                    long[] half = tab[index >> 1];
                    long[] even = tab[index];
                    long h0 = half[0];
                    long h1 = half[1];
                    long mask = h0 >> 63;
                    long e0 = even[0] = (h0 ^ mask & 0xe100000000000000L) << 1 | h1 >>> 63;
                    long e1 = even[1] = h1 << 1 | -mask;
                    long[] base = tab[1];
                    long[] odd = tab[index + 1];
                    odd[0] = e0 ^ base[0];
                    odd[1] = e1 ^ base[1];
                }
            }
            gcm.cachedExp = null;
            // 由 nonce 计算初始计数块 J0
            byte[] j0 = new byte[16];
            gcm.j0 = j0;
            byte[] gcmNonce = gcm.nonce;
            // parseHeader always reads a 12-byte nonce, and with that length J0 is the nonce, then
            // three zero bytes, then a final byte of 1. Other lengths are GHASHed in 16-byte
            // pieces and then mixed with a length block instead.
            if (gcmNonce.length == 12) {
                System.arraycopy(gcmNonce, 0, j0, 0, gcmNonce.length);
                gcm.j0[15] = 1;
            } else {
                int nonceLen = gcmNonce.length;
                for (int pos = 0; pos < nonceLen; pos += 16) {
                    gcm.ghashPartial(pos, Math.min(nonceLen - pos, 16), j0, gcmNonce);
                }
                byte[] lenBlock = new byte[16];
                // The length block holds the nonce length in bits in its low 8 bytes; for a
                // 20-byte nonce that is 160.
                ByteUtil.putLongBigEndian(gcm.nonce.length * 8L, lenBlock, 8);
                byte[] j0Block = gcm.j0;
                GcmMath.xor(j0Block, lenBlock);
                gcm.multiplier.multiplyH(j0Block);
            }
            gcm.tagHash = new byte[16];
            gcm.aadHash = new byte[16];
            gcm.aadHashPre = new byte[16];
            gcm.aadBlock = new byte[16];
            gcm.aadBlockPos = 0;
            gcm.aadLength = 0L;
            gcm.aadLengthPre = 0L;
            gcm.counter = ByteUtil.cloneBytes(gcm.j0);
            gcm.blocksRemaining = -2;
            gcm.bufOff = 0;
            gcm.totalLength = 0L;
            byte[] initialAad = gcm.initialAad;
            if (initialAad != null) {
                // The AAD must be absorbed before any ciphertext goes to processBytes, so it goes
                // in here, once the counter and hash state have been reset.
                gcm.processAad(initialAad, initialAad.length);
            }

            byte[] inBuf = new byte[65536];
            // The extra 32 bytes match bufBlock's size, which leaves room for bytes the cipher
            // held back from earlier calls to come out along with a full chunk.
            byte[] outBuf = new byte[65536 + 32];
            try (RandomAccessFile raf = new RandomAccessFile(pack, "r");
                 FileOutputStream out = new FileOutputStream(outFile)) {
                raf.seek(h.cipherStart);
                long remaining = h.cipherLen;
                long done = 0;
                int lastPct = -1;
                if (progress != null) {
                    progress.onPercent(0);
                }
                while (remaining > 0) {
                    // Reads in 64 KB chunks with the last one shorter. Example: cipherLen 150000
                    // reads 65536, 65536, then 18928.
                    final int want = (int) Math.min(inBuf.length, remaining);
                    raf.readFully(inBuf, 0, want);
                    int outLen = gcm.processBytes(want, inBuf, outBuf);
                    if (outLen > 0) {
                        out.write(outBuf, 0, outLen);
                    }
                    remaining -= want;
                    done += want;
                    if (progress != null && h.cipherLen > 0) {
                        // Capped at 99 so that 100 is reported only after doFinal succeeds and the
                        // output is flushed. Example: done 65536 of 131072 gives 50.
                        int pct = (int) Math.min(99, 100L * done / h.cipherLen);
                        // A value is reported only when it changed and is 25, 50, 75, at least 99,
                        // or at least 5 points past the last one. Starting from lastPct -1, a
                        // first value of 3 is skipped, while 4 is sent.
                        if (pct != lastPct && (pct == 25 || pct == 50 || pct == 75 || pct >= 99 || pct - lastPct >= 5)) {
                            lastPct = pct;
                            progress.onPercent(pct);
                            if (pct == 25 || pct == 50 || pct == 75 || pct >= 99) {
                                RytInstallDebug.log("decrypt pct=" + pct);
                            }
                        }
                    }
                }
                // The tag goes through processBytes last, like ciphertext, so it ends up in the
                // cipher's buffer. doFinal then writes whatever plaintext is still held back.
                byte[] tail = new byte[16];
                raf.readFully(tail);
                int tailOut = gcm.processBytes(16, tail, outBuf);
                if (tailOut > 0) {
                    out.write(outBuf, 0, tailOut);
                }
                int finalLen = gcm.doFinal(outBuf);
                if (finalLen > 0) {
                    out.write(outBuf, 0, finalLen);
                }
                out.flush();
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
                RytInstallDebug.log("decryptFileTo THROW: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                // On any failure, the partly written output was deleted just above; the original
                // exception type is rethrown.
                throw e;
            }
            if (progress != null) {
                progress.onPercent(100);
            }
            RytInstallDebug.log("decryptFileTo done plain=" + RytInstallDebug.fileMB(outFile)
                    + " freeMB=" + RytInstallDebug.freeDiskMB(outFile.getParentFile()));
            return h;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** 只读 packId,不做解密。 */
    public static String peekPackId(File pack) throws IOException {
        try (FileInputStream in = new FileInputStream(pack)) {
            byte[] fixed = new byte[12];
            // Only the fixed 12 bytes are needed: the pack id length sits at offset 8, after the
            // magic, version and reserved fields. The version is not checked here.
            if (in.read(fixed) != 12) {
                throw new IllegalStateException("离线听写包不完整");
            }
            if (!startsWith(fixed, MAGIC)) {
                throw new IllegalStateException("离线听写包格式不对");
            }
            final int packIdLen = ByteBuffer.wrap(fixed, 8, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
            byte[] packIdB = new byte[packIdLen];
            if (in.read(packIdB) != packIdLen) {
                throw new IllegalStateException("离线听写包不完整");
            }
            return new String(packIdB, StandardCharsets.UTF_8);
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked for. An empty file, or one that
     * ends before its reported length, throws instead of returning a short array.
     */
    private static byte[] readAll(File f) throws IOException {
        final long len = f.length();
        if (len <= 0 || len > 2100000000L) {
            throw new IllegalStateException("离线听写包大小异常");
        }
        byte[] buf = new byte[(int) len];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < buf.length) {
                final int n = in.read(buf, off, buf.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            if (off != buf.length) {
                throw new IllegalStateException("离线听写包读不全");
            }
        }
        return buf;
    }

    /**
     * Compares only the first prefix.length bytes; a shorter array never matches.
     */
    private static boolean startsWith(byte[] a, byte[] prefix) {
        if (a.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (a[i] != prefix[i]) return false;
        }
        return true;
    }

    /** 解密后字节用完请清零。 */
    public static void wipe(byte[] buf) {
        if (buf == null) return;
        Arrays.fill(buf, (byte) 0);
    }

    /** 写入文件,必要时先创建父目录。 */
    public static void writeBytes(File outFile, byte[] data) throws IOException {
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("无法写临时文件");
        }
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            out.write(data);
        }
    }

    /**
     * 不带进度回调的流式解密。
     */
    public static Header decryptFileTo(File pack, byte[] key, File outFile) {
        return decryptFileTo(pack, key, outFile, null);
    }

    /** 抛出受检异常而不在签名中声明。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
