package cn.lorvaren.timeweather;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * -1 means no insets have been received yet; reapplySafeAreaInsets checks lastSab for this.
   */
  private int lastSab = -1;
  private int lastSat = -1;
  private int lastSal = -1;
  private int lastSar = -1;
  /** The crash handler that onCreate last installed; a recreated activity keeps it. */
  private static Thread.UncaughtExceptionHandler crashLogger;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Without privacy consent, hand over to PrivacyGateActivity and never start the bridge.
    if (!PrivacyConsent.isGranted(this)) {
      // Android requires the call through to super.onCreate even here; load() builds no bridge without consent.
      super.onCreate(savedInstanceState);
      android.content.Intent toGate = new android.content.Intent(this, PrivacyGateActivity.class);
      toGate.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
          | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(toGate);
      finish();
      return;
    }
    // Plugins are registered before super.onCreate, which builds the Capacitor bridge from the
    // registered list.
    registerPlugin(ApkInstallerPlugin.class);
    registerPlugin(OfflineTranslatePlugin.class);
    registerPlugin(OnDeviceSpeechPlugin.class);
    registerPlugin(OfflineAsrPlugin.class);
    registerPlugin(VaultAlbumPlugin.class);
    registerPlugin(PlayBillingPlugin.class);
    registerPlugin(HuaweiIapPlugin.class);
    registerPlugin(HuaweiAppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    // Draw edge-to-edge behind the system bars.
    try {
      Window window = getWindow();
      WindowCompat.setDecorFitsSystemWindows(window, false);
    } catch (Throwable ignored) {
    }
    try {
      RytInstallDebug.attach(this);
    } catch (Throwable ignored) {}

    // Log uncaught exceptions to RytInstallDebug, then pass them on to the previous handler.
    try {
      // The previous handler is captured before replacing it, so crashes still reach it after
      // logging.
      final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
      // Uses the application context because the handler can run after this activity is gone.
      final android.content.Context app = getApplicationContext();
      // A recreated activity finds its handler already installed and does not wrap it again.
      if (prev == null || prev != crashLogger) Thread.setDefaultUncaughtExceptionHandler(crashLogger = (t, e) -> {
        try {
          RytInstallDebug.attach(app);
          RytInstallDebug.log("FATAL " + t.getName() + ": " + e);
          if (e != null) {
            StackTraceElement[] frames = e.getStackTrace();
            if (frames.length > 0) RytInstallDebug.log("  at " + frames[0]);
            Throwable cause = e.getCause();
            if (cause != null) RytInstallDebug.log("cause: " + cause);
            // At most 12 frames are logged; frame 0 also appears in the "at" line above.
            for (int i = 0; i < frames.length && i < 12; i++) {
              RytInstallDebug.log("  #" + i + " " + frames[i]);
            }
          }
        } catch (Throwable ignored) {}
        if (prev != null) prev.uncaughtException(t, e);
      });
    } catch (Throwable ignored) {}

    // Install insets after bridge init, once the WebView exists.
    installSafeAreaInsets();

    // Register the privacy-consent JS bridge.
    attachPrivacyJsBridge();
    // Mirror the granted consent into the WebView's localStorage.
    seedPrivacyConsentToLocalStorage();

    // Keep WebView text at 100% regardless of the system font scale.
    lockTextZoom();
    scheduleHuaweiAppUpdateCheck();
  }

  @Override
  protected void load() {
    if (PrivacyConsent.isGranted(this)) super.load();
  }

  @Override
  public void onResume() {
    super.onResume();
    lockTextZoom();
    // Re-seeded on every resume as well as in onCreate.
    seedPrivacyConsentToLocalStorage();
    // Request insets again and re-apply the last safe-area values.
    reapplySafeAreaInsets();
  }

  private void lockTextZoom() {
    try {
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().getSettings().setTextZoom(100);
      }
    } catch (Throwable ignored) {}
  }

  private void scheduleHuaweiAppUpdateCheck() {
    // Must stay equal to HUAWEI_PACKAGE in HuaweiAppUpdatePlugin, which repeats this check.
    if (!"cn.lorvaren.hub".equals(getPackageName())) return;
    if (!PrivacyConsent.isGranted(this)) return;
    final MainActivity activity = this;
    Runnable check = new MainActivityTask(activity, 3);
    if (getBridge() != null && getBridge().getWebView() != null) {
      // Delayed 1200 ms. Without a WebView, a main-looper handler runs it instead.
      getBridge().getWebView().postDelayed(check, 1200);
    } else {
      new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(check, 1200);
    }
  }

  /**
   * Writes the granted privacy consent into the WebView's localStorage
   * (`ryd_privacy_consent_v1`) and notifies the page, now and again after a short delay.
   */
  private void seedPrivacyConsentToLocalStorage() {
    if (!PrivacyConsent.isGranted(this)) return;
    try {
      if (getBridge() == null || getBridge().getWebView() == null) return;
      final WebView web = getBridge().getWebView();
      final String js = "(function(){try{localStorage.setItem('ryd_privacy_consent_v1','1');"
        + "if(window.weatherAPI&&weatherAPI.notifyPrivacyConsent){try{weatherAPI.notifyPrivacyConsent();}catch(e){}}"
        + "}catch(e){}})();";
      // Both runs use the same script; setting the key to '1' again leaves the same state.
      web.post(new WebViewScriptRunner(web, js, 2));
      web.postDelayed(new WebViewScriptRunner(web, js, 2), 800);
    } catch (Throwable ignored) {}
  }

  static void evaluateConsentScript(WebView web, String js) {
    try {
      web.evaluateJavascript(js, null);
    } catch (Throwable ignored) {}
  }

  /** Exposes PrivacyJsBridge to the page as `window.RytPrivacy`. */
  private void attachPrivacyJsBridge() {
    try {
      if (getBridge() == null || getBridge().getWebView() == null) return;
      getBridge().getWebView().addJavascriptInterface(new PrivacyJsBridge(this), "RytPrivacy");
    } catch (Throwable t) {
    }
  }

  /**
   * Feeds the system-bar and display-cutout insets into the WebView as the CSS custom
   * properties `--android-sat`, `--android-sar`, `--android-sab` and `--android-sal`.
   */
  static WindowInsetsCompat handleWindowInsets(MainActivity activity, View v, WindowInsetsCompat insets) {
    Insets bars =
      insets.getInsets(WindowInsetsCompat.Type.systemBars());
    Insets cutout =
      insets.getInsets(WindowInsetsCompat.Type.displayCutout());
    // Each side takes the larger of bar and cutout. For example, a 72 px status bar under a
    // 96 px cutout gives top 96.
    int top = Math.max(bars.top, cutout.top);
    int bottom = Math.max(bars.bottom, cutout.bottom);
    int left = Math.max(bars.left, cutout.left);
    int right = Math.max(bars.right, cutout.right);
    activity.injectSafeAreaCss(top, right, bottom, left);
    // Returned unconsumed so child views still receive the insets.
    return insets;
  }

  /** Listens for insets on the content view (handleWindowInsets), then asks for them again after the first layout. */
  private void installSafeAreaInsets() {
    try {
      View content = findViewById(android.R.id.content);
      if (content == null) return;
      final MainActivity activity = this;
      ViewCompat.setOnApplyWindowInsetsListener(content, new BackgroundTask(activity, 0));
      ViewCompat.requestApplyInsets(content);
      // Re-apply a few times after the first layout.
      mainHandler.postDelayed(new MainActivityTask(this, 0), 400);
      mainHandler.postDelayed(new MainActivityTask(this, 1), 1200);
      mainHandler.postDelayed(new MainActivityTask(this, 2), 2500);
    } catch (Throwable ignored) {}
  }

  private void injectSafeAreaCss(int topPx, int rightPx, int bottomPx, int leftPx) {
    // Cache
    lastSat = topPx; lastSar = rightPx; lastSab = bottomPx; lastSal = leftPx;
    try {
      if (getBridge() == null || getBridge().getWebView() == null) return;
      WebView webView = getBridge().getWebView();
      // Convert px -> CSS px then clamp (0..80).
      float density = 1f;
      // Density is floored at 0.5. For example, 126 px at density 3.0 gives 42 CSS px, while 300
      // px at 2.0 gives 150, clamped to 80.
      try { density = Math.max(0.5f, getResources().getDisplayMetrics().density); } catch (Throwable ignored) {}
      int topCss    = Math.max(0, Math.min(80, Math.round((float) topPx    / density)));
      int rightCss  = Math.max(0, Math.min(80, Math.round((float) rightPx  / density)));
      int bottomCss = Math.max(0, Math.min(80, Math.round((float) bottomPx / density)));
      int leftCss   = Math.max(0, Math.min(80, Math.round((float) leftPx   / density)));

      // Evaluate on the WebView's thread.
      final String js = "(function(){try{var r=document.documentElement;"
        + "r.style.setProperty('--android-sat','" + topCss + "px');"
        + "r.style.setProperty('--android-sar','" + rightCss + "px');"
        + "r.style.setProperty('--android-sab','" + bottomCss + "px');"
        + "r.style.setProperty('--android-sal','" + leftCss + "px');"
        + "}catch(e){}})();";
      webView.post(new WebViewScriptRunner(webView, js, 0));
    } catch (Throwable ignored) {}
  }

  static void evaluateSafeAreaScript(WebView web, String js) {
    try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
  }

  static void reapplyInsets(MainActivity activity) {
    activity.reapplySafeAreaInsets();
  }

  static void runHuaweiUpdateCheck(MainActivity activity) {
    HuaweiAppUpdatePlugin.checkForUpdate(activity);
  }

  static void evaluatePrivacyScript(WebView web, String js) {
    try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
  }

  private void reapplySafeAreaInsets() {
    try {
      View content = findViewById(android.R.id.content);
      if (content != null) ViewCompat.requestApplyInsets(content);
      // The four values are always set together, so lastSab >= 0 means all of them are cached.
      if (lastSab >= 0) injectSafeAreaCss(lastSat, lastSar, lastSab, lastSal);
    } catch (Throwable ignored) {}
  }
}
