// Stand-in for the Huawei HMS IAP SDK (not served). Every request goes through HMS Core, the
// service app on the device: without it installed each task fails with SERVICE_MISSING, so
// nothing is ever paid. With it, a product query finds one product per id asked for, the purchase
// intent opens the service's checkout page, and the result intent that page returns is read as it
// comes; no intent back (the page closed without an answer) is ORDER_STATE_CANCEL.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    static final String SERVICE_PACKAGE = "com.huawei.hwid";
    static final String CHECKOUT_ACTION = "com.huawei.hms.iap.CHECKOUT";
    static final int SERVICE_MISSING = 1;
    static final int ORDER_STATE_CANCEL = 60000;

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    private final Activity activity;

    IapClient(Activity activity) {
        this.activity = activity;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        Exception missing = serviceMissing();
        return missing != null ? Task.forException(missing) : Task.forResult(new IsEnvReadyResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        Exception missing = serviceMissing();
        if (missing != null) return Task.forException(missing);
        List<ProductInfo> list = new ArrayList<>();
        for (String id : req.getProductIds()) list.add(new ProductInfo());
        return Task.forResult(new ProductInfoResult(list));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Exception missing = serviceMissing();
        if (missing != null) return Task.forException(missing);
        Intent checkout = new Intent(CHECKOUT_ACTION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return Task.forResult(new PurchaseIntentResult(new Status(0, "checkout ready", checkout)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) return new PurchaseResultInfo(ORDER_STATE_CANCEL, null, null);
        return new PurchaseResultInfo(
                data.getIntExtra("returnCode", ORDER_STATE_CANCEL),
                data.getStringExtra("inAppPurchaseData"),
                data.getStringExtra("inAppDataSignature"));
    }

    public Task<Void> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        Exception missing = serviceMissing();
        return missing != null ? Task.forException(missing) : Task.forResult(null);
    }

    private Exception serviceMissing() {
        try {
            activity.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return new IapApiException(new Status(SERVICE_MISSING, "HMS Core is not installed", null));
        }
    }
}
