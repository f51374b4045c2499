/*
 * Walks the privacy consent flow with Robolectric activities. Without consent, MainActivity
 * finishes and sends the user to PrivacyGateActivity. Agreeing there grants consent and restarts
 * MainActivity with its bridge and plugins, disagreeing or exiting leaves consent cleared, and the
 * document buttons open their URLs. Each step builds the next activity from the intent the
 * previous one started, read through shadowOf(...).getNextStartedActivity.
 */
package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    @Test
    public void firstStartLandsOnTheGateAndAgreeingStartsTheBridge() {
        AppTestSupport.fakeSystemWebView();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        // No consent yet, so no bridge was created.
        assertNull(first.getBridge());
        Intent toGate = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyGateActivity.class.getName(), toGate.getComponent().getClassName());

        PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class, toGate).setup().get();
        gate.findViewById(R.id.privacy_agree).performClick();
        assertTrue(PrivacyConsent.isGranted(gate));
        assertTrue(gate.isFinishing());
        Intent toMain = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        // Built from the gate's intent, now with consent recorded.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, toMain).setup().get().getBridge();
        assertNotNull(bridge);
        // Each of these eight plugin ids must be registered on the bridge.
        for (String id : new String[] {"ApkInstaller", "OfflineTranslate", "OnDeviceSpeech", "OfflineAsr",
                "VaultAlbum", "PlayBilling", "HuaweiIap", "HuaweiAppUpdate"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        // Started again (or recreated on rotation), it finds the installed version it recorded and starts the bridge.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @Test
    public void disagreeWithdrawsConsentAndExitLeavesWithoutIt() {
        // Granted first, so the disagree click (the first in the loop) must clear it.
        PrivacyConsent.grant(RuntimeEnvironment.getApplication());
        for (int button : new int[] {R.id.privacy_disagree, R.id.privacy_exit}) {
            PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
            gate.findViewById(button).performClick();
            assertTrue(gate.isFinishing());
            // Neither button starts another activity, MainActivity included.
            assertNull(shadowOf(gate).getNextStartedActivity());
            assertFalse(PrivacyConsent.isGranted(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void documentsOpenFromTheirUrls() {
        PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
        gate.findViewById(R.id.privacy_policy).performClick();
        Intent policy = shadowOf(gate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Opens a VIEW intent whose data is the policy URL string resource.
        assertEquals(gate.getString(R.string.privacy_policy_url), policy.getDataString());
        gate.findViewById(R.id.user_agreement).performClick();
        assertEquals(gate.getString(R.string.user_agreement_url), shadowOf(gate).getNextStartedActivity().getDataString());
        // Opening documents keeps the gate open.
        assertFalse(gate.isFinishing());
    }
}
