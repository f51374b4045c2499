/*
 * Installs two offline translation packs, English to the other language and back, under
 * files/bergamot-mt in the app's files directory. ensureInstalled runs installOne for each pair,
 * and each run downloads an encrypted .rytpack through downloadRyt and downloadFile, decrypts it
 * to a temporary zip, unzips it into the pair directory, expands any .zst files and lifts a nested
 * folder up one level. looksReadyPair is the single readiness test, and install, residue
 * detection, status and skipping all use it. Progress is reported on one 0–100 scale: the first
 * pair uses 0–48, the second 48–96, and 100 marks the end.
 */
package cn.lorvaren.timeweather;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import io.airlift.compress.zstd.ZstdInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 塞语离线翻译包（Bergamot）的下载、解密与安装。
 */
public final class BergamotMtEngine {

    private static final String TAG = "BergamotMt";

    public static final String PACK_SR_EN = "bergamot-sr-en-3.1";
    public static final String PACK_EN_SR = "bergamot-en-sr-3.0";

    /** /offline-ryt/ 同源 CDN。 */
    private static final String CDN_TOOL = "https://tool.cdn.example/downloads/offline-ryt/";
    private static final String CDN_HUB = "https://hub.cdn.example/downloads/offline-ryt/";
    private static final String CDN_ZJ = "https://zj.cdn.example/downloads/offline-ryt/";

    public static final String FILE_SR_EN = "bergamot_sr_en.rytpack";
    public static final String FILE_EN_SR = "bergamot_en_sr.rytpack";

    /**
     * Receives a percent on the shared 0–100 scale and a stage name such as download, decrypt,
     * unzip, skipped, ready or done.
     */
    public interface Progress {
        void onPercent(int percent, String stage);
    }

    private static volatile boolean zstdNativeTried;
    private static volatile boolean zstdNativeOk;

    /** 下载阶段进度映射（与 ensureInstalled 内部一致）。 */
    public static void reportDownloadPercent(Progress progress, int fromPct, int toPct, int p, String label) {
        downloadPercent(progress, fromPct, toPct, p, label);
    }

    /** 解密阶段进度映射（与 ensureInstalled 内部一致）。 */
    public static void reportDecryptPercent(Progress progress, int fromPct, int toPct, int p) {
        percentDecrypt(progress, fromPct, toPct, p);
    }

    private static void ensureZstdNativeLoaded(Context ctx) {
    }

    /**
     * Relies on generic type erasure: the cast to T is not checked at runtime, so any Throwable,
     * including a checked IOException, is thrown unchanged even though the call site names
     * RuntimeException. The declared return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /** 解压 *.zst 文件到去掉后缀的同名路径。 */
    private static void decompressZstInPlace(Context ctx, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                decompressZstInPlace(ctx, f);
                continue;
            }
            String name = f.getName();
            if (!name.endsWith(".zst")) {
                continue;
            }
            File out = new File(f.getParentFile(), name.substring(0, name.length() - 4));
            // An existing output over 1024 bytes counts as already expanded, so the archive is
            // dropped without being decoded again.
            if (out.isFile() && out.length() > 1024) {
                f.delete();
                continue;
            }
            try (ZstdInputStream in = new ZstdInputStream(
                    new BufferedInputStream(new FileInputStream(f)));
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                }
            } catch (Throwable t) {
                // On any decode or write failure, both the archive and any partial output are
                // removed before the exception is thrown, so the next attempt starts from a fresh
                // download.
                f.delete();
                if (out.exists()) {
                    out.delete();
                }
                throw new IllegalStateException(
                        "塞语模型仍是旧压缩格式，请删除后重新下载", t);
            }
            f.delete();
        }
    }

    public static void deleteAll(Context ctx) {
        deleteRecursive(rootDir(ctx));
    }

    /**
     * Deletes children before their parent, because File.delete only removes empty directories. A
     * null or missing path does nothing.
     */
    static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursive(k);
            }
        }
        f.delete();
    }

    /**
     * Streams into dest plus ".part" and renames it to dest only after the whole body has arrived,
     * so dest is never a half-written file. An older .part is removed first.
     */
    private static void downloadFile(String urlStr, File dest, Progress progress) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(dest.getAbsolutePath() + ".part");
        if (tmp.exists()) {
            tmp.delete();
        }
        RytInstallDebug.log("bergamot download begin " + dest.getName()
                + " freeMB=" + RytInstallDebug.freeDiskMB(dest.getParentFile() != null ? dest.getParentFile() : dest));
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(180000);
        conn.setInstanceFollowRedirects(true);
        int sc = conn.getResponseCode();
        // Any status of 400 or above throws before the body is read.
        if (sc >= 400) {
            throw new IllegalStateException("HTTP " + sc);
        }
        // When the length is unknown (-1) or zero, no intermediate percents are sent and only the
        // final 100 is reported.
        long total = conn.getContentLengthLong();
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            long written = 0;
            int lastPct = -1;
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                written += n;
                if (progress != null && total > 0) {
                    // Capped at 99 so that 100 is only sent after the rename. A new value is sent
                    // only if it rises by at least 5 or reaches 99: starting from lastPct -1, 3 is
                    // skipped and 4 is sent.
                    int pct = (int) Math.min(99, 100L * written / total);
                    if (pct == lastPct || (pct < 99 && pct - lastPct < 5)) {
                        // This continue also skips the periodic flush below for that chunk.
                        continue;
                    }
                    progress.onPercent(pct, "download");
                    lastPct = pct;
                }
                // 定期 flush 刷缓冲
                if ((0x7fffffL & written) < 65536) {
                    out.flush();
                }
            }
            out.flush();
        } finally {
            conn.disconnect();
        }
        if (dest.exists()) {
            dest.delete();
        }
        if (!tmp.renameTo(dest)) {
            throw new IllegalStateException("rename failed");
        }
        if (progress != null) {
            progress.onPercent(100, "download");
        }
    }

    /** 按文件名依次向各同源 CDN 下载，并校验大小。 */
    private static void downloadRyt(String filename, File dest, Progress progress) throws IOException {
        ArrayList<String> urls = new ArrayList<>();
        String[] roots = {CDN_TOOL, CDN_HUB, CDN_ZJ};
        // The system property timeweather.cdn (a base URL such as http://127.0.0.1:8080/offline-ryt/)
        // replaces the fixed roots, so runs and tests download from this machine.
        String cdn = System.getProperty("timeweather.cdn");
        if (cdn != null && !cdn.isEmpty()) {
            roots = new String[] {cdn};
        }
        for (int i = 0; i < roots.length; i++) {
            String r = roots[i];
            urls.add(r.endsWith("/") ? r + filename : r + "/" + filename);
        }
        Exception last = null;
        for (String u : urls) {
            try {
                downloadFile(u, dest, progress);
                // Size floors in bytes: 25,000,000 for names containing sr_en and 24,500,000 for
                // the rest.
                long minSz = filename.contains("sr_en") ? 25_000_000L : 24_500_000L;
                if (dest.length() >= minSz) {
                    return;
                }
                Log.w(TAG, "dl too small/old " + u + " size=" + dest.length());
                dest.delete();
            } catch (Exception e) {
                last = e;
                Log.w(TAG, "dl fail " + u + ": " + e.getMessage());
            }
        }
        // If any root threw, the last exception is rethrown as it is, even when a later root only
        // produced a file that was too small. "download failed" is thrown only when every root
        // returned a file below the floor.
        if (last != null) {
            throw BergamotMtEngine.<RuntimeException>rethrowUnchecked(last);
        }
        throw new IllegalStateException("download failed");
    }

    /**
     * 下载加密包，解密并安装至 files/bergamot-mt/en-sr 与 sr-en。
     * 安装期间持有 wakeLock，结束时释放。
     */
    public static void ensureInstalled(Context ctx, String enToSrKeyB64, String srToEnKeyB64, Progress progress)
            throws IOException {
        RytInstallDebug.attach(ctx);
        RytInstallDebug.log("bergamot ensureInstalled begin ready=" + looksReady(ctx)
                + " freeMB=" + RytInstallDebug.freeDiskMB(ctx.getFilesDir()));
        if (looksReady(ctx)) {
            if (progress != null) {
                progress.onPercent(100, "ready");
            }
            return;
        }
        rootDir(ctx).mkdirs();
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:bergamot-install");
                // The lock is not reference counted, so the single release in finally drops it.
                // The 45-minute timeout frees it even if release is never reached.
                wl.setReferenceCounted(false);
                wl.acquire(45 * 60 * 1000L);
            }
        } catch (Throwable ignored) {
        }
        try {
            // A pair that is already ready is skipped by installOne, so a retry after a failure
            // only redoes the missing pair.
            installOne(ctx, FILE_EN_SR, PACK_EN_SR, enToSrKeyB64, "en", "sr", 0, 48, progress);
            installOne(ctx, FILE_SR_EN, PACK_SR_EN, srToEnKeyB64, "sr", "en", 48, 96, progress);
            RytInstallDebug.log("bergamot both packs processed ready=" + looksReady(ctx));
            // Checked again across both pairs, because each installOne only checks its own pair.
            if (!looksReady(ctx)) {
                RytInstallDebug.log("bergamot incomplete after install");
                throw new IllegalStateException("塞语翻译包解压后不完整");
            }
            if (progress != null) {
                progress.onPercent(100, "done");
            }
        } finally {
            try {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean fileOk(File f, long minBytes) {
        return f.isFile() && f.length() >= minBytes;
    }

    /** 是否存在中断后的下载/解压残留。 */
    public static boolean hasPartialResidue(Context ctx) {
        if (looksReady(ctx)) {
            return false;
        }
        File root = rootDir(ctx);
        if (!root.isDirectory()) {
            return false;
        }
        File[] kids = root.listFiles();
        if (kids == null) {
            return false;
        }
        for (File k : kids) {
            String name = k.getName().toLowerCase(Locale.US);
            if (name.endsWith(".part") || name.endsWith(".rytpack") || name.startsWith("_tmp_")) {
                return true;
            }
            if (k.isDirectory() && (name.equals("en-sr") || name.equals("sr-en"))) {
                String from = name.startsWith("en") ? "en" : "sr";
                String to = name.startsWith("en") ? "sr" : "en";
                if (!looksReadyPair(ctx, from, to)) {
                    File[] sub = k.listFiles();
                    if (sub != null && sub.length > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Order matters: download, size check, decrypt to the _tmp_ zip, delete the pack, clear and
     * recreate pairDir, unzip, expand .zst files, flatten, then verify. For the 0–48 band the
     * fixed marks are 1 download, 24 decrypt, 44 unzip and 48 done.
     */
    private static void installOne(
            Context ctx, String rytName, String packKey, String keyB64, String from, String to,
            int startPct, int endPct, Progress progress) throws IOException {
        File pairDir = pairDir(ctx, from, to);
        if (looksReadyPair(ctx, from, to)) {
            if (progress != null) {
                progress.onPercent(endPct, "skipped");
            }
            return;
        }
        // A null key stops the install before anything is downloaded.
        byte[] key = RytPackCrypto.decodePackKeyB64(keyB64);
        if (key == null) {
            throw new IllegalStateException("缺少塞语翻译包密钥（请先开通会员）");
        }
        File tmpRyt = new File(rootDir(ctx), rytName);
        File tmpZip = new File(rootDir(ctx), "_tmp_" + from + "_" + to + ".zip");
        try {
            if (progress != null) {
                progress.onPercent(startPct + 1, "download");
            }
            downloadRyt(rytName, tmpRyt,
                    new ProgressForwarder(progress, endPct, startPct));
            long minSz = rytName.contains("sr_en") ? 25_000_000L : 24_500_000L;
            if (tmpRyt.length() < minSz) {
                tmpRyt.delete();
                throw new IllegalStateException("塞语翻译包版本过旧或下载不完整，请稍后重试");
            }
            if (progress != null) {
                progress.onPercent(startPct + (endPct - startPct) / 2, "decrypt");
            }
            if (tmpZip.exists()) {
                tmpZip.delete();
            }
            RytPackCrypto.decryptFileTo(tmpRyt, key, tmpZip,
                    new ProgressForwarder(progress, startPct, endPct));
            tmpRyt.delete();
            if (pairDir.exists()) {
                // Old contents are cleared so files from an earlier pack cannot sit beside the new
                // ones.
                deleteRecursive(pairDir);
            }
            pairDir.mkdirs();
            if (progress != null) {
                progress.onPercent(endPct - 4, "unzip");
            }
            unzipInto(tmpZip, pairDir);
            decompressZstInPlace(ctx, pairDir);
            normalizePairDir(pairDir, from);
            if (!looksReadyPair(ctx, from, to)) {
                throw new IllegalStateException("塞语翻译包解压失败：" + from + "→" + to);
            }
            Log.i(TAG, "installed " + packKey + " -> " + pairDir.getAbsolutePath());
            if (progress != null) {
                progress.onPercent(endPct, "unzip");
            }
        } finally {
            // Runs on success and on failure, so the decrypted zip never outlives this call and
            // the key is passed to wipe.
            tmpZip.delete();
            RytPackCrypto.wipe(key);
        }
    }

    private static void percentDecrypt(Progress p, int fromPct, int toPct, int pct) {
        if (p == null) {
            return;
        }
        // Decrypt uses the third quarter of the band. For fromPct=0 and toPct=48, mid is 24 and span is 12,
        // so 0–100% maps to 24–36. Span is at least 1.
        int mid = fromPct + (toPct - fromPct) / 2;
        int span = Math.max(1, (toPct - mid) / 2);
        p.onPercent(mid + Math.min(span, pct * span / 100), "decrypt");
    }

    private static void downloadPercent(Progress p, int fromPct, int toPct, int pct, String stage) {
        if (p == null) {
            return;
        }
        // Here fromPct is the upper bound and toPct the lower bound. For fromPct=48 and toPct=0, span is 24, so
        // download fills 0–24. For fromPct=96 and toPct=48, it fills 48–72.
        int span = Math.max(1, (fromPct - toPct) / 2);
        p.onPercent(toPct + Math.min(span, pct * span / 100), "download");
    }

    /**
     * Both directions must pass looksReadyPair.
     */
    public static boolean looksReady(Context ctx) {
        return looksReadyPair(ctx, "en", "sr") && looksReadyPair(ctx, "sr", "en");
    }

    /**
     * A file counts as present only when it is a regular file with a minimum size: 1,000,000 bytes
     * for the model and 10,000 for the vocab and the lex file. Any from value other than "en"
     * selects the sren names.
     */
    public static boolean looksReadyPair(Context ctx, String from, String to) {
        File dir = pairDir(ctx, from, to);
        String model = "en".equals(from) ? "model.ensr.intgemm.alphas.bin" : "model.sren.intgemm.alphas.bin";
        String vocab = "en".equals(from) ? "vocab.ensr.spm" : "vocab.sren.spm";
        String lex = "en".equals(from) ? "lex.50.50.ensr.s2t.bin" : "lex.50.50.sren.s2t.bin";
        return fileOk(new File(dir, model), 1_000_000)
                && fileOk(new File(dir, vocab), 10_000)
                && fileOk(new File(dir, lex), 10_000);
    }

    /** 检查给定目录下模型、词表与 lex 文件是否齐全。 */
    private static boolean looksReadyPairFiles(File dir, String from) {
        String model = "en".equals(from) ? "model.ensr.intgemm.alphas.bin" : "model.sren.intgemm.alphas.bin";
        String vocab = "en".equals(from) ? "vocab.ensr.spm" : "vocab.sren.spm";
        String lex = "en".equals(from) ? "lex.50.50.ensr.s2t.bin" : "lex.50.50.sren.s2t.bin";
        return fileOk(new File(dir, model), 1_000_000)
                && fileOk(new File(dir, vocab), 10_000)
                && fileOk(new File(dir, lex), 10_000);
    }

    /** 解压目录可能多包一层，把其中的文件搬平到 pair 目录根下。 */
    private static void normalizePairDir(File dir, String from) {
        if (looksReadyPairFiles(dir, from)) {
            return;
        }
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (File sub : kids) {
            if (!sub.isDirectory()) {
                continue;
            }
            if (looksReadyPairFiles(sub, from)) {
                File[] files = sub.listFiles();
                if (files != null) {
                    for (File f : files) {
                        File dest = new File(dir, f.getName());
                        if (dest.exists()) {
                            dest.delete();
                        }
                        f.renameTo(dest);
                    }
                    deleteRecursive(sub);
                    return;
                }
            }
        }
    }

    /**
     * Uses the same file names as looksReadyPair. A kind other than model, vocab or lex gives an
     * empty string.
     */
    public static String modelPath(Context ctx, String from, String to, String kind) {
        File dir = pairDir(ctx, from, to);
        if ("model".equals(kind)) {
            String m = "en".equals(from) ? "model.ensr.intgemm.alphas.bin" : "model.sren.intgemm.alphas.bin";
            return new File(dir, m).getAbsolutePath();
        }
        if ("vocab".equals(kind)) {
            String v = "en".equals(from) ? "vocab.ensr.spm" : "vocab.sren.spm";
            return new File(dir, v).getAbsolutePath();
        }
        if ("lex".equals(kind)) {
            String l = "en".equals(from) ? "lex.50.50.ensr.s2t.bin" : "lex.50.50.sren.s2t.bin";
            return new File(dir, l).getAbsolutePath();
        }
        return "";
    }

    public static File pairDir(Context ctx, String from, String to) {
        return new File(rootDir(ctx), from + "-" + to);
    }

    public static File rootDir(Context ctx) {
        return new File(ctx.getFilesDir(), "bergamot-mt");
    }

    /**
     * Produces text such as "en-sr=true sr-en=false".
     */
    public static String statusSummary(Context ctx) {
        return String.format(Locale.US, "en-sr=%s sr-en=%s",
                looksReadyPair(ctx, "en", "sr"),
                looksReadyPair(ctx, "sr", "en"));
    }

    /**
     * Flattens every entry to its last path component, splitting on both slash styles, so all
     * files land directly in destDir. A later entry with the same name overwrites an earlier one.
     */
    private static void unzipInto(File zip, File destDir) throws IOException {
        byte[] buf = new byte[262144];
        String destCanon = destDir.getCanonicalPath();
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (e == null || e.isDirectory()) {
                    continue;
                }
                String name = e.getName();
                int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                if (slash >= 0) {
                    name = name.substring(slash + 1);
                }
                // Skips names that end in a separator, which leave an empty last component.
                if (name.isEmpty()) {
                    continue;
                }
                File outFile = new File(destDir, name);
                String canon = outFile.getCanonicalPath();
                // A name such as ".." resolves to the parent of destDir, fails this test and
                // aborts the unzip.
                if (!canon.startsWith(destCanon + File.separator) && !canon.equals(destCanon)) {
                    throw new IllegalStateException("zip slip");
                }
                File parent = outFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = zf.getInputStream(e);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private BergamotMtEngine() {
    }
}
