/*
 * Serves as one success listener for two steps of an in-app purchase flow, and the constructor
 * that was used fixes the step. The first constructor sets mode 0; a success result is then cast
 * to an environment-ready result and handed to the purchase step. The second constructor sets mode
 * 1; the result is then cast to a product-info result and sent to the product step instead. Every
 * captured value is final and passed on unchanged.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfoResult;

public final class HuaweiIapCallback implements OnSuccessListener {
    public final int mode;
    public final HuaweiIapPlugin plugin;
    public final Activity activity;
    public final IapClient iapClient;
    public final String productId;
    public final int priceType;

    public HuaweiIapCallback(HuaweiIapPlugin plugin, AppCompatActivity activity, IapClient iapClient, String productId, int priceType) {
        mode = 0;
        this.plugin = plugin;
        this.activity = activity;
        this.iapClient = iapClient;
        this.productId = productId;
        this.priceType = priceType;
    }

    @Override
    public final void onSuccess(Object result) {
        // Each cast assumes the task this listener is attached to yields the matching result type.
        // A mode-0 listener attached to a product-info task would throw ClassCastException here.
        switch (mode) {
            case 0: {
                HuaweiIapPlugin.onPurchaseEnvReady(plugin, activity, iapClient, productId, priceType, (IsEnvReadyResult) result);
                break;
            }
            default: {
                HuaweiIapPlugin.onProductInfoLoaded(plugin, productId, priceType, iapClient, activity, (ProductInfoResult) result);
            }
        }
    }

    public HuaweiIapCallback(HuaweiIapPlugin plugin, String productId, int priceType, IapClient iapClient, Activity activity) {
        mode = 1;
        this.plugin = plugin;
        this.productId = productId;
        this.priceType = priceType;
        this.iapClient = iapClient;
        this.activity = activity;
    }
}
