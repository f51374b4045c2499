package cn.lorvaren.timeweather;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The page's view of the privacy consent, exposed by MainActivity as `window.RytPrivacy`. */
public class PrivacyJsBridge {
    private static final String CLEAR_CONSENT_JS =
        "(function(){try{localStorage.removeItem('ryd_privacy_consent_v1');}catch(e){}})();";

    private final MainActivity activity;

    public PrivacyJsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isGranted() {
        return PrivacyConsent.isGranted(activity);
    }

    /** Clears the stored consent and the page's copy of it, then returns to the consent screen. */
    @JavascriptInterface
    public void withdraw() {
        PrivacyConsent.withdraw(activity);
        if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
            WebView webView = activity.getBridge().getWebView();
            webView.post(new WebViewScriptRunner(webView, CLEAR_CONSENT_JS, 1));
        }
        activity.runOnUiThread(this::returnToGate);
    }

    private void returnToGate() {
        activity.startActivity(new Intent(activity, PrivacyGateActivity.class));
        activity.finish();
    }
}
