// Stand-in for the Huawei HMS IAP SDK (not served): the entry point handing out an IapClient.
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
