/*
 * Runs a single Google Play Billing purchase for the web layer and settles the JavaScript call
 * with the outcome. purchase stores the call and product id in fields, builds a BillingClient once
 * with this class as its purchase listener, connects, queries the product's details and launches
 * the billing flow on the activity's UI thread. The result comes back through onPurchasesUpdated,
 * which resolves the stored call with the purchase token and ids, and every failure path goes
 * through fail. Only one purchase is tracked at a time, because pendingCall and pendingProductId
 * each hold a single value.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {

  /**
   * Built once by ensureClient and reused; purchase calls startConnection on it every time.
   */
  private BillingClient billingClient;
  private PluginCall pendingCall;
  /**
   * Used by onPurchasesUpdated to pick the matching purchase from the list it receives.
   */
  private String pendingProductId = "";

  @PluginMethod
  public void purchase(PluginCall call) {
    String productId = call.getString("productId", "");
    String productType = call.getString("productType", BillingClient.ProductType.INAPP);
    if (productId == null || productId.trim().isEmpty()) {
      call.reject("缺少商品编号");
      return;
    }
    // Any type other than a subscription is treated as one-time, e.g. "foo" becomes INAPP.
    if (!BillingClient.ProductType.SUBS.equals(productType)) {
      productType = BillingClient.ProductType.INAPP;
    }

    Activity activity = getActivity();
    if (activity == null) {
      call.reject("页面还没准备好");
      return;
    }

    // Stored before connecting because the answer arrives later through billing callbacks.
    pendingCall = call;
    pendingProductId = productId;
    String finalProductType = productType;
    ensureClient();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          fail(result.getDebugMessage() == null || result.getDebugMessage().isEmpty() ? "Google Play 付款没有连上" : result.getDebugMessage());
          return;
        }
        queryAndLaunch(activity, productId, finalProductType);
      }

      @Override
      public void onBillingServiceDisconnected() {
        fail("Google Play 付款断开了");
      }
    });
  }

  private void ensureClient() {
    if (billingClient != null) return;
    // Enables pending purchases for one-time products; a pending one reaches onPurchasesUpdated in
    // a non-PURCHASED state and is rejected there.
    PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
      .enableOneTimeProducts()
      .build();
    billingClient = BillingClient.newBuilder(getContext())
      .setListener(this)
      .enablePendingPurchases(pendingPurchasesParams)
      .build();
  }

  private void queryAndLaunch(Activity activity, String productId, String productType) {
    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
      .setProductId(productId)
      .setProductType(productType)
      .build();
    QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
      .setProductList(Collections.singletonList(product))
      .build();
    billingClient.queryProductDetailsAsync(queryParams, (result, queryResult) -> {
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        fail("没有读到 Google Play 商品");
        return;
      }
      List<ProductDetails> details = queryResult == null ? null : queryResult.getProductDetailsList();
      if (details == null || details.isEmpty()) {
        fail("Google Play 里还没有这个商品");
        return;
      }
      // Only one product was queried, so the first details entry is used.
      ProductDetails productDetails = details.get(0);
      BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetails);
      // Subscriptions need an offer token; the first listed offer is used, and the call fails if
      // that offer has no token.
      if (BillingClient.ProductType.SUBS.equals(productType)) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty() || offers.get(0).getOfferToken() == null) {
          fail("一年会员的订阅方案还没配好");
          return;
        }
        detailsParams.setOfferToken(offers.get(0).getOfferToken());
      }
      BillingFlowParams flowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(detailsParams.build()))
        .build();
      // launchBillingFlow is run on the activity's UI thread rather than inside this query
      // callback.
      activity.runOnUiThread(new DownloadRunnable(this, activity, flowParams, 3));
    });
  }

  static void launchFlowOnUi(PlayBillingPlugin plugin, Activity activity, BillingFlowParams flowParams) {
    plugin.launchFlow(activity, flowParams);
  }

  /**
   * A failed launch rejects at once; a successful one leaves the call pending until
   * onPurchasesUpdated.
   */
  private void launchFlow(Activity activity, BillingFlowParams flowParams) {
    BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      fail("Google Play 付款单没有打开");
    }
  }

  /**
   * Picks the purchase whose products include pendingProductId, falling back to the first in the
   * list. It resolves only when that purchase is PURCHASED, so a pending payment is rejected with
   * a try-later message, and a null orderId or packageName is returned as "".
   */
  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      fail("已取消付款");
      return;
    }
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
      fail("Google Play 付款没有完成");
      return;
    }
    Purchase matchedPurchase = null;
    for (Purchase purchase : purchases) {
      if (purchase.getProducts() != null && purchase.getProducts().contains(pendingProductId)) {
        matchedPurchase = purchase;
        break;
      }
    }
    if (matchedPurchase == null && !purchases.isEmpty()) {
      matchedPurchase = purchases.get(0);
    }
    if (matchedPurchase == null || matchedPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      fail("付款还在处理，请稍后再试");
      return;
    }

    JSObject ret = new JSObject();
    ret.put("productId", pendingProductId);
    ret.put("purchaseToken", matchedPurchase.getPurchaseToken());
    ret.put("orderId", matchedPurchase.getOrderId() == null ? "" : matchedPurchase.getOrderId());
    ret.put("packageName", matchedPurchase.getPackageName() == null ? "" : matchedPurchase.getPackageName());
    PluginCall call = pendingCall;
    pendingCall = null;
    if (call != null) call.resolve(ret);
  }

  /**
   * Clears the field before rejecting, so a later callback, such as a disconnect after an error,
   * finds no call and does nothing.
   */
  private void fail(String message) {
    PluginCall call = pendingCall;
    pendingCall = null;
    if (call != null) call.reject(message);
  }
}
