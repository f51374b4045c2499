/*
 * Keeps one consent flag in a private preferences file, reached through the application context so
 * any context sees the same file. grant writes true, withdraw removes the key, and isGranted reads
 * it with false as the default, so a removed key and a never-set key both read as not granted.
 */
package cn.lorvaren.timeweather;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's privacy consent, kept in SharedPreferences until it is withdrawn. */
public final class PrivacyConsent {
    private static final String PREFS = "privacy_consent";
    private static final String KEY_GRANTED = "granted";

    private PrivacyConsent() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isGranted(Context context) {
        return prefs(context).getBoolean(KEY_GRANTED, false);
    }

    public static void grant(Context context) {
        prefs(context).edit().putBoolean(KEY_GRANTED, true).apply();
    }

    public static void withdraw(Context context) {
        prefs(context).edit().remove(KEY_GRANTED).apply();
    }
}
