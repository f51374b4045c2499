/*
 * Fetches the sherpa-onnx native libraries for the device ABI as a zip, extracts only the lib*.so
 * files into an ABI- and VER-specific folder under the app files directory, and then loads them
 * with System.load. ensureDownloaded tries each candidate URL until one download and extraction
 * succeed, and looksReady checks the result by file presence and size. ensureLoaded works only
 * once looksReady passes, and it loads the files in SO_NAMES order. The static loaded flag,
 * guarded by LOCK, makes loading happen once per process.
 */
package cn.lorvaren.timeweather;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * sherpa-onnx 原生库独立下载，解压到应用私有目录后用 System.load 加载。
 */
public final class SherpaNativeLoader {
    private static final String TAG = "SherpaNative";
    private static final String VER = "2.0.3";

    /** 按依赖顺序加载同目录下的 sherpa / onnx runtime */
    private static final String[] SO_NAMES = {
            "libonnxruntime.so",
            "libsherpa-onnx-c-api.so",
            "libsherpa-onnx-cxx-api.so",
            "libsherpa-onnx-jni.so",
    };

    /**
     * Guards loaded so that concurrent callers of ensureLoaded cannot run System.load twice.
     */
    private static final Object LOCK = new Object();
    private static boolean loaded = false;

    public interface Progress {
        void onPercent(int p);
    }

    private SherpaNativeLoader() {
    }

    /**
     * Uses the device's preferred ABI only if it is one of the four supported ones, and otherwise
     * falls back to arm64-v8a. For example, a first ABI of "mips" yields "arm64-v8a".
     */
    public static String currentAbi() {
        String[] abis = android.os.Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            String a = abis[0];
            if ("arm64-v8a".equals(a) || "armeabi-v7a".equals(a)
                    || "x86".equals(a) || "x86_64".equals(a)) {
                return a;
            }
        }
        return "arm64-v8a";
    }

    public static File nativeDir(Context ctx) {
        return new File(ctx.getFilesDir(), "native/sherpa-onnx-" + VER + "/" + currentAbi());
    }

    public static String zipName() {
        return "sherpa-onnx-jni-" + VER + "-" + currentAbi() + ".zip";
    }

    /**
     * Each of the four SO_NAMES files must exist and be at least 10,000 bytes, so a zero-length or
     * cut-off file counts as not ready.
     */
    public static boolean looksReady(Context ctx) {
        File dir = nativeDir(ctx);
        for (String soName : SO_NAMES) {
            File f = new File(dir, soName);
            if (!f.isFile() || f.length() < 10_000L) return false;
        }
        return true;
    }

    /**
     * Appends zipName to each non-empty base, adding a slash only when one is missing: "m/assets"
     * and "m/assets/" both give "m/assets/" + zipName. A null array gives an empty list, which
     * makes ensureDownloaded fail with its generic error.
     */
    public static List<String> downloadUrlCandidates(String[] baseAssetUrls) {
        List<String> out = new ArrayList<>();
        String name = zipName();
        if (baseAssetUrls == null) return out;
        for (String base : baseAssetUrls) {
            if (base == null || base.isEmpty()) continue;
            out.add(base.endsWith("/") ? base + name : base + "/" + name);
        }
        return out;
    }

    public static void ensureDownloaded(Context ctx, List<String> urls, Progress progress) {
        if (looksReady(ctx)) {
            if (progress != null) progress.onPercent(100);
            return;
        }
        File dir = nativeDir(ctx);
        // The .part file sits beside the ABI folder, not inside it, so wiping and re-creating that
        // folder leaves it alone.
        File tmp = new File(dir.getParentFile() == null ? dir : dir.getParentFile(),
                zipName() + ".part");
        // Clears any earlier partial extraction so that old libraries cannot mix with the new
        // ones.
        if (dir.exists()) deleteRecursive(dir);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        Exception lastErr = null;
        boolean ok = false;
        for (String url : urls) {
            try {
                download(url, tmp, progress);
                // Any body under 1,000,000 bytes, such as an error page served with a 2xx status,
                // is rejected and the next URL is tried.
                if (tmp.length() < 1_000_000L) {
                    throw new IllegalStateException("原生库下载不完整");
                }
                unzipSoOnly(tmp, dir);
                ok = true;
                break;
            } catch (Exception e) {
                lastErr = e;
                Log.w(TAG, "native dl fail " + url + ": " + e.getMessage());
            }
        }
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();
        if (!ok) {
            // Rethrows the last failure unchanged, even a checked one, without declaring it.
            throw rethrow((lastErr != null) ? lastErr : new IllegalStateException("原生库下载失败"));
        }
        // The zip may lack one of the four libraries, so the folder is checked again after a
        // successful extraction.
        if (!looksReady(ctx)) {
            throw new IllegalStateException("原生库解压不完整");
        }
        if (progress != null) progress.onPercent(100);
    }

    private static void download(String urlStr, File out, Progress p) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(120_000);
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code >= 400) {
            throw new IllegalStateException("HTTP " + code);
        }
        // This is -1 when the server sends no length, in which case no progress is reported during
        // the download.
        long total = conn.getContentLengthLong();
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            int last = -1;
            while ((n = in.read(buf)) >= 0) {
                fos.write(buf, 0, n);
                done += n;
                if (p != null && total > 0) {
                    // Progress is capped at 99, so 100 comes only from ensureDownloaded after
                    // extraction. For example, 5,000,000 of 20,000,000 bytes gives 25.
                    int cur = (int) Math.min(99, done * 100 / total);
                    // Reports only when the percentage changes, not once per 64 KB buffer.
                    if (cur != last) {
                        last = cur;
                        p.onPercent(cur);
                    }
                }
            }
            fos.flush();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Keeps only entries whose last path part starts with "lib" and ends with ".so", writing them
     * directly into outDir. For example, "jni/x86/libonnxruntime.so" becomes
     * outDir/libonnxruntime.so. An entry with the same base name overwrites an earlier one.
     */
    private static void unzipSoOnly(File zip, File outDir) throws Exception {
        outDir.mkdirs();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                if (name == null || e.isDirectory()) continue;
                int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                String base = slash >= 0 ? name.substring(slash + 1) : name;
                if (!base.startsWith("lib") || !base.endsWith(".so")) continue;
                File outFile = new File(outDir, base);
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    int r;
                    // A ZipInputStream returns -1 at the end of the current entry, so this copies
                    // exactly one file.
                    while ((r = zis.read(buf)) >= 0) {
                        fos.write(buf, 0, r);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * 按顺序加载已下载的原生库，只加载一次。
     */
    public static void ensureLoaded(Context ctx) {
        synchronized (LOCK) {
            // loaded is set only after all four loads succeed, so if System.load throws partway,
            // the next call tries again.
            if (loaded) return;
            if (!looksReady(ctx)) {
                throw new IllegalStateException("请先下载多语听写包（含原生引擎）");
            }
            File dir = nativeDir(ctx);
            // SO_NAMES lists the ONNX runtime first and the JNI bridge last, so each library's
            // dependencies are already loaded.
            for (String soName : SO_NAMES) {
                File so = new File(dir, soName);
                System.load(so.getAbsolutePath());
            }
            loaded = true;
            Log.i(TAG, "loaded sherpa native from " + dir.getAbsolutePath());
        }
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a non-empty
     * directory.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteRecursive(k);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** 不声明受检异常地抛出任意异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
