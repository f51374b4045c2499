/*
 * Runs a script against a WebView through one of three static MainActivity evaluators: mode 0 for
 * safe-area, 1 for privacy, and any other mode for consent.
 */
package cn.lorvaren.timeweather;

import android.webkit.WebView;

public final class WebViewScriptRunner implements Runnable {

	public final int mode;

	public final WebView webView;

	public final String script;

	public WebViewScriptRunner(WebView webView, String script, int mode) {
		this.mode = mode;
		this.webView = webView;
		this.script = script;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		String script = this.script;
		WebView webView = this.webView;

		// Mode is not range-checked, so a value such as 5 falls through to the consent evaluator.
		switch (mode) {
		case 0: {
			MainActivity.evaluateSafeAreaScript(webView, script);
			break;
		}
		case 1: {
			MainActivity.evaluatePrivacyScript(webView, script);
			break;
		}
		default: {
			MainActivity.evaluateConsentScript(webView, script);
			break;
		}
		}
	}
}
