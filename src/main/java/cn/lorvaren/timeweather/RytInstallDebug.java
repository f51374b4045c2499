/*
 * Sends install progress messages to logcat and, once attach has set a file in the app's files
 * directory, also appends each one to that file with a month-day time stamp. Every method that
 * touches the file is synchronized on the class, so a reset and the writes from different threads
 * run one at a time. Two helpers format free disk space and file size for use inside those
 * messages.
 */
package cn.lorvaren.timeweather;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 安装日志：离线包下载/解密/解压的过程写到 files/ryt_install_debug.log，同时打到 logcat。
 */
public final class RytInstallDebug {
    private static final String TAG = "RytInstall";
    private static File logFile;

    private RytInstallDebug() {
    }

    public static synchronized void attach(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        logFile = new File(app.getFilesDir(), "ryt_install_debug.log");
    }

    /** 清空日志，开始新一次安装的记录。 */
    public static synchronized void reset() {
        if (logFile != null) {
            //noinspection ResultOfMethodCallIgnored
            logFile.delete();
        }
    }

    public static synchronized void log(String msg) {
        Log.i(TAG, msg);
        // Until a successful attach, messages go to logcat only; a null context leaves the file as
        // it was.
        if (logFile == null) return;
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The writer opens in append mode, so earlier lines stay; after reset deletes the file,
        // the next write creates it again.
        try (FileWriter w = new FileWriter(logFile, true)) {
            w.write(time + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log write failed: " + e.getMessage());
        }
    }

    /** 所在磁盘可用空间(MB)，目录未知时为 -1。 */
    public static long freeDiskMB(File dir) {
        // Integer division truncates, so 1.9 MB of usable space reports 1.
        return dir == null ? -1 : dir.getUsableSpace() / (1024 * 1024);
    }

    /** 文件大小，如 "12.3MB"；不存在时为 "missing"。 */
    public static String fileMB(File f) {
        if (f == null || !f.isFile()) return "missing";
        return String.format(Locale.US, "%.1fMB", f.length() / (1024.0 * 1024.0));
    }
}
