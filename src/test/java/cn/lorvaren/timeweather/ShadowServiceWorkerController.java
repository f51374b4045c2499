/*
 * Swaps ServiceWorkerController.getInstance for a fake under Robolectric so the bridge can start:
 * each call makes a new fake, which returns no web settings and only keeps the client it is given.
 */
package cn.lorvaren.timeweather;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so the real ServiceWorkerController.getInstance()
 * (WebViewFactory.getProvider()) throws UnsupportedOperationException. Capacitor's Bridge
 * calls it on API 24+ unless android.resolveServiceWorkerRequests=false.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new FakeServiceWorkerController();
    }

    public static final class FakeServiceWorkerController extends ServiceWorkerController {
        /**
         * Holds the last client set on this fake, public so a test can read it.
         */
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
