/*
 * Runs AppGallery in-app purchases for the JavaScript layer. isAvailable reports whether the IAP
 * environment is ready. purchase drives a chain of asynchronous steps (environment check, product
 * lookup, purchase intent, checkout launch), and the checkout's outcome returns through
 * handleOnActivityResult. One purchase is tracked at a time in pendingCall, pendingProductId and
 * pendingPriceType. Each stage either starts the next request or ends in fail(), which rejects and
 * clears the pending call. A successful consumable purchase is consumed right away, and the call
 * resolves with the purchase data and its signature.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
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

/**
 * AppGallery (Huawei) in-app purchases.
 */
@CapacitorPlugin(name = "HuaweiIap", requestCodes = 6666)
public class HuaweiIapPlugin extends Plugin {
    /**
     * Matches requestCodes in the annotation; handleOnActivityResult ignores every other request
     * code.
     */
    private static final int REQ_PURCHASE = 6666;

    /**
     * Set by purchase and cleared by fail or by the success path, whichever runs first, so each
     * call is settled at most once.
     */
    private PluginCall pendingCall;
    private String pendingProductId = "";
    /**
     * Read in handleOnActivityResult to decide whether to consume the purchase and to report
     * priceType; purchase overwrites it on each call.
     */
    private int pendingPriceType = IapClient.PriceType.IN_APP_NONCONSUMABLE;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        AppCompatActivity activity = getActivity();
        JSObject ret = new JSObject();
        if (activity == null) {
            ret.put("available", false);
            call.resolve(ret);
            return;
        }
        // The try also covers Iap.getIapClient throwing when HMS is absent; in that case
        // isAvailable resolves with available false instead of rejecting.
        try {
            IapClient client = Iap.getIapClient(activity);
            client.isEnvReady()
                    .addOnSuccessListener(new IapEnvCallback(call, ret))
                    .addOnFailureListener(new IapEnvCallback(call, ret));
        } catch (Throwable t) {
            ret.put("available", false);
            ret.put("error", t.getMessage() != null ? t.getMessage() : "HMS IAP unavailable");
            call.resolve(ret);
        }
    }

    /**
     * Reaching the environment-ready success path is what marks IAP as available.
     */
    static void resolveAvailable(JSObject ret, PluginCall call, IsEnvReadyResult result) {
        ret.put("available", true);
        call.resolve(ret);
    }

    /**
     * Resolves rather than rejects, so JavaScript always receives an object carrying the available
     * flag, plus a message on failure.
     */
    static void resolveAvailabilityError(JSObject ret, PluginCall call, Exception error) {
        ret.put("available", false);
        ret.put("error", error.getMessage() != null ? error.getMessage() : "HMS IAP unavailable");
        call.resolve(ret);
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId", "");
        // The default "inapp" falls through to non-consumable unless the product id matches one of
        // the consumable rules below.
        String productType = call.getString("productType", "inapp");
        if (productId == null || productId.trim().isEmpty()) {
            call.reject("missing productId");
            return;
        }

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("activity not ready");
            return;
        }

        int priceType;
        // "subs" is checked first, so it wins over the id prefixes. For example, productType
        // "inapp" with id "hub_sms_100" becomes consumable by prefix, and "hub_sub_1y" is
        // consumable whatever the type.
        if ("subs".equals(productType)) {
            priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION;
        } else if ("consume".equals(productType) || "consumable".equals(productType)
                || productId.startsWith("hub_sms_")
                || productId.startsWith("hub_sponsor_")
                || "hub_sub_1y".equals(productId)) {
            priceType = IapClient.PriceType.IN_APP_CONSUMABLE;
        } else {
            priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE;
        }

        pendingCall = call;
        // Keep-alive holds the call open after this method returns, so handleOnActivityResult or
        // fail can settle it later.
        call.setKeepAlive(true);
        pendingProductId = productId;
        pendingPriceType = priceType;

        IapClient client = Iap.getIapClient(activity);
        client.isEnvReady()
                .addOnSuccessListener(new HuaweiIapCallback(this, activity, client, productId, priceType))
                .addOnFailureListener(new BackgroundTask(this, 0));
    }

    static void onPurchaseEnvReady(HuaweiIapPlugin plugin, Activity activity, IapClient client, String productId, int priceType, IsEnvReadyResult env) {
        plugin.queryThenBuy(activity, client, productId, priceType);
    }

    static void failPurchase(HuaweiIapPlugin plugin, Exception e) {
        plugin.fail(plugin.resolveIapError(e));
    }

    private void queryThenBuy(Activity activity, IapClient client, String productId, int priceType) {
        // The product is looked up under the same price type first, so an id unknown to the store
        // fails with a clear message before any checkout opens.
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(priceType);
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        req.setProductIds(productIds);

        client.obtainProductInfo(req)
                .addOnSuccessListener(new HuaweiIapCallback(this, productId, priceType, client, activity))
                .addOnFailureListener(new BackgroundTask(this, 1));
    }

    /** The obtainProductInfo success (HuaweiIapCallback mode 1): asks for the purchase intent. */
    static void onProductInfoLoaded(HuaweiIapPlugin plugin, String productId, int priceType, IapClient client, Activity activity, ProductInfoResult result) {
        List<ProductInfo> list = result != null ? result.getProductInfoList() : null;
        // A null result and an empty list are both treated as a missing product.
        if (list == null || list.isEmpty()) {
            plugin.fail("Huawei product missing in AGC: " + productId);
            return;
        }
        PurchaseIntentReq intentReq = new PurchaseIntentReq();
        intentReq.setProductId(productId);
        intentReq.setPriceType(priceType);
        intentReq.setDeveloperPayload("xcopy");

        client.createPurchaseIntent(intentReq)
                .addOnSuccessListener(new PluginResultCallback(plugin, activity))
                .addOnFailureListener(new BackgroundTask(plugin, 2));
    }

    /** The createPurchaseIntent success (PluginResultCallback): opens the checkout. */
    static void onPurchaseIntentReady(HuaweiIapPlugin plugin, Activity activity, PurchaseIntentResult intentResult) {
        Status status = intentResult.getStatus();
        // The checkout UI is the status's resolution; without one there is nothing to show, so the
        // purchase fails.
        if (status != null && status.hasResolution()) {
            try {
                // The outcome comes back through handleOnActivityResult under REQ_PURCHASE, and
                // the pending call stays open until then.
                status.startResolutionForResult(activity, REQ_PURCHASE);
            } catch (Throwable t) {
                plugin.fail("Huawei checkout launch failed");
            }
        } else {
            plugin.fail("Huawei checkout missing");
        }
    }

    static void failQueryThenBuy(HuaweiIapPlugin plugin, Exception e) {
        plugin.fail(plugin.resolveIapError(e));
    }

    static void failPurchaseIntent(HuaweiIapPlugin plugin, Exception e) {
        plugin.fail(plugin.resolveIapError(e));
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave the pending purchase untouched.
        if (requestCode != REQ_PURCHASE) return;

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            fail("activity not ready");
            return;
        }

        // parsePurchaseResultInfoFromIntent decodes the checkout's returned intent into a return
        // code, the purchase data and its signature.
        PurchaseResultInfo result = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
        if (result == null) {
            fail("empty Huawei payment result");
            return;
        }

        int code = result.getReturnCode();
        // 60000: cancelled by the user, 0: success
        if (code == 60000) {
            fail("payment cancelled");
            return;
        }
        // Any other non-zero code rejects with the code embedded; for example, code 1 becomes
        // "Huawei payment failed (1)".
        if (code != 0) {
            fail("Huawei payment failed (" + code + ")");
            return;
        }

        String inAppPurchaseData = result.getInAppPurchaseData();
        String signature = result.getInAppDataSignature();
        try {
            // InAppPurchaseData parses the returned JSON string; a parse failure lands in the
            // catch below and rejects the call.
            InAppPurchaseData purchase = new InAppPurchaseData(inAppPurchaseData);
            String productId = purchase.getProductId();
            if (productId == null || productId.isEmpty()) {
                // Falls back to the id this purchase was started with.
                productId = pendingProductId;
            }
            JSObject ret = new JSObject();
            ret.put("productId", productId);
            ret.put("purchaseToken", purchase.getPurchaseToken() != null ? purchase.getPurchaseToken() : "");
            ret.put("orderId", purchase.getOrderID() != null ? purchase.getOrderID() : "");
            ret.put("packageName", activity.getPackageName());
            ret.put("inAppPurchaseData", inAppPurchaseData != null ? inAppPurchaseData : "");
            ret.put("inAppDataSignature", signature != null ? signature : "");
            // The reported price type is the one chosen in purchase, not one read from the
            // purchase data.
            ret.put("priceType", pendingPriceType);

            // Cleared before consuming and resolving, so a throw after this point finds no pending
            // call and fail() does nothing.
            PluginCall call = pendingCall;
            pendingCall = null;
            // Consumption is fire-and-forget: its task is not observed and any throw is swallowed,
            // so the call resolves whatever the outcome.
            if (pendingPriceType == IapClient.PriceType.IN_APP_CONSUMABLE && purchase.getPurchaseToken() != null) {
                tryConsume(activity, purchase.getPurchaseToken());
            }
            if (call != null) {
                call.resolve(ret);
            }
        } catch (Throwable t) {
            fail(t.getMessage() != null ? t.getMessage() : "parse Huawei result failed");
        }
    }

    private void tryConsume(Activity activity, String purchaseToken) {
        try {
            ConsumeOwnedPurchaseReq consumeReq = new ConsumeOwnedPurchaseReq();
            consumeReq.setPurchaseToken(purchaseToken);
            Iap.getIapClient(activity).consumeOwnedPurchase(consumeReq);
        } catch (Throwable ignored) {
        }
    }

    /**
     * An IapApiException is reported by its status code, giving "Huawei IAP error: <code>"; other
     * exceptions use their message, or a fixed fallback when it is null.
     */
    private String resolveIapError(Exception e) {
        if (e instanceof IapApiException) {
            return "Huawei IAP error: " + ((IapApiException) e).getStatusCode();
        }
        return e.getMessage() != null ? e.getMessage() : "Huawei payment failed";
    }

    /**
     * Rejects and clears the pending call; with nothing pending it does nothing, so late or
     * repeated failures have no effect.
     */
    private void fail(String message) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call != null) {
            call.reject(message);
        }
    }
}
