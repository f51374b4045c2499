/*
 * Drives the app's purchase and update plugins under Robolectric. Each test starts the app through
 * AppTestSupport, calls a plugin method by plugin and method name over the Capacitor bridge, and
 * checks the JSON reply's data or error message. Huawei checkout is asynchronous, so checkout
 * posts the call, drains the bridge, answers the launched payment activity with a chosen result
 * and only then awaits the reply. The update check is driven directly through
 * HuaweiAppUpdatePlugin with an activity that reports the Huawei package, and is checked through
 * the log and the activity's finishing state.
 */
package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.getcapacitor.Bridge;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** Google Play and Huawei purchases and the AppGallery update check, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Asserts the call failed, with the whole reply as the assertion message so an unexpected
     * success shows its data, then returns error.message for comparison.
     */
    private static String error(JSONObject reply) {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("error").optString("message");
    }

    @Test
    public void playBillingRefusesBlankIdAndAnswersUnpaidWithoutPlayStore() throws Exception {
        Bridge bridge = AppTestSupport.startApp().get().getBridge();
        // A productId of only a space is refused with this message, so a blank id counts as
        // missing.
        assertEquals("缺少商品编号", error(AppTestSupport.call(bridge, "PlayBilling", "purchase", json("{\"productId\":\" \"}"))));
        // No Play Store under Robolectric: the billing setup fails and the purchase is refused, unpaid.
        assertEquals("Billing service unavailable on device.",
                error(AppTestSupport.call(bridge, "PlayBilling", "purchase", json("{\"productId\":\"hub_sub_1y\",\"productType\":\"subs\"}"))));
    }

    @Test
    public void huaweiIapWithoutHmsCoreIsUnavailableAndRefusesToBuy() throws Exception {
        Bridge bridge = AppTestSupport.startApp().get().getBridge();
        // Null sends the call with no options; without an HMS Core package the data reports
        // available false and an error that names HMS Core.
        JSONObject data = AppTestSupport.call(bridge, "HuaweiIap", "isAvailable", null).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertTrue(data.getString("error"), data.getString("error").contains("HMS Core"));
        assertEquals("Huawei IAP error: 1", error(AppTestSupport.call(bridge, "HuaweiIap", "purchase", json("{\"productId\":\"hub_pro\"}"))));
    }

    /** Runs a purchase up to the checkout page, which answers with the given result intent. */
    private static JSONObject checkout(Bridge bridge, Activity activity, String options, int resultCode, Intent result) throws Exception {
        // post returns the call's id without waiting; drain must run first so that the plugin has
        // launched its checkout before the started activity is read.
        String id = AppTestSupport.post(bridge, "HuaweiIap", "purchase", json(options));
        AppTestSupport.drain(bridge);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6666, started.requestCode);
        // Delivering the result as if the checkout page had closed is what completes the pending
        // call, which await then reads with a limit of 10000.
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        return AppTestSupport.await(bridge, id, 10000);
    }

    private static Intent paid(String purchaseData) {
        // A paid checkout has returnCode 0, the purchase JSON and a signature, which the reply
        // echoes as inAppDataSignature.
        return new Intent().putExtra("returnCode", 0).putExtra("inAppPurchaseData", purchaseData).putExtra("inAppDataSignature", "sig");
    }

    @Test
    public void huaweiIapCheckoutOutcomesAndPriceTypes() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        Bridge bridge = activity.getBridge();
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        // Installing a package named com.huawei.hwid is enough for isAvailable to report true and
        // for the checkouts below to reach the payment activity.
        shadowOf(activity.getPackageManager()).installPackage(hms);

        assertTrue(AppTestSupport.call(bridge, "HuaweiIap", "isAvailable", null).getJSONObject("data").getBoolean("available"));
        // A cancelled result with no intent gives "payment cancelled"; an OK result whose
        // returnCode is -1 still fails, with the code in the message.
        assertEquals("payment cancelled", error(checkout(bridge, activity, "{\"productId\":\"hub_pro\"}", Activity.RESULT_CANCELED, null)));
        assertEquals("Huawei payment failed (-1)", error(checkout(bridge, activity, "{\"productId\":\"hub_pro\"}", Activity.RESULT_OK, new Intent().putExtra("returnCode", -1))));

        JSONObject data = checkout(bridge, activity, "{\"productId\":\"hub_sponsor_5\",\"productType\":\"inapp\"}", Activity.RESULT_OK,
                paid("{\"productId\":\"hub_sponsor_5\",\"purchaseToken\":\"tok-1\",\"orderId\":\"ord-1\"}")).getJSONObject("data");
        assertEquals("hub_sponsor_5", data.getString("productId"));
        assertEquals("tok-1", data.getString("purchaseToken"));
        assertEquals("ord-1", data.getString("orderId"));
        // The purchase JSON has no packageName, so the reply fills it with the app's own package.
        assertEquals("cn.lorvaren.timeweather", data.getString("packageName"));
        assertEquals("sig", data.getString("inAppDataSignature"));
        // Price type follows productType: "inapp" gives 0 here, "subs" gives 2 and an omitted type
        // gives 1 below.
        assertEquals(0, data.getInt("priceType"));

        // A purchase record without a product id falls back to the id asked for.
        data = checkout(bridge, activity, "{\"productId\":\"hub_sub_q\",\"productType\":\"subs\"}", Activity.RESULT_OK,
                paid("{\"purchaseToken\":\"tok-2\"}")).getJSONObject("data");
        assertEquals("hub_sub_q", data.getString("productId"));
        assertEquals(2, data.getInt("priceType"));
        assertEquals(1, checkout(bridge, activity, "{\"productId\":\"hub_pro\"}", Activity.RESULT_OK, paid("{}")).getJSONObject("data").getInt("priceType"));
    }

    /** The app as built for the AppGallery channel. */
    public static class HubActivity extends Activity {
        /**
         * Reporting cn.lorvaren.hub instead of the test app's package makes HuaweiAppUpdatePlugin
         * treat this activity as the AppGallery build.
         */
        @Override
        public String getPackageName() {
            return "cn.lorvaren.hub";
        }
    }

    @Test
    public void appUpdateRunsOnlyForTheHuaweiPackageAndOncePerProcess() throws Exception {
        Bridge bridge = AppTestSupport.startApp().get().getBridge();
        JSONObject data = AppTestSupport.call(bridge, "HuaweiAppUpdate", "checkUpdate", null).getJSONObject("data");
        // The test app's own package is not the Huawei one, so checkUpdate answers started false
        // with a reason.
        assertFalse(data.getBoolean("started"));
        assertEquals("not Huawei channel", data.getString("reason"));

        Activity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        HuaweiAppUpdatePlugin.checkForUpdate(hub);
        // The second call logs no further "checkAppUpdate started" line, as the count of 1 below
        // proves.
        HuaweiAppUpdatePlugin.checkForUpdate(hub);
        AppTestSupport.idle();
        long started = ShadowLog.getLogsForTag("HuaweiAppUpdate").stream().filter(l -> l.msg.contains("checkAppUpdate started")).count();
        assertEquals(1, started);
        assertTrue(ShadowLog.getLogsForTag("HuaweiAppUpdate").stream().anyMatch(l -> l.msg.startsWith("onUpdateInfo status=3")));
        assertFalse(hub.isFinishing());
    }

    @Test
    public void onlyACompulsoryUpdateCancelClosesTheActivity() {
        Activity activity = Robolectric.buildActivity(HubActivity.class).setup().get();
        // The callback is built directly and fed intents, so the update SDK is not involved; the
        // extras carry status 7 and an empty ApkUpgradeInfo.
        HuaweiAppUpdatePlugin.UpdateCallback callback = new HuaweiAppUpdatePlugin.UpdateCallback(activity);
        Bundle extras = new Bundle();
        extras.putInt("status", 7);
        extras.putSerializable("updatesdk_update_info", new ApkUpgradeInfo());
        callback.onUpdateInfo(new Intent().putExtras(extras));
        assertFalse(activity.isFinishing());
        // The same extras plus compulsoryUpdateCancel true finish the activity, so that flag alone
        // decides closing here.
        callback.onUpdateInfo(new Intent().putExtras(extras).putExtra("compulsoryUpdateCancel", true));
        assertTrue(activity.isFinishing());
    }
}
