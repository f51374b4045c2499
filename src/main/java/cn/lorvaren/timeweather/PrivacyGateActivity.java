/*
 * Wires five views of the gate layout to static handlers through PrivacyGateClickListener; each
 * listener holds this activity and its own index. Agree stores the consent and hands over to
 * MainActivity. Disagree removes any stored consent and closes the gate. Exit closes it without
 * touching the consent. The two document links open URLs taken from string resources in whatever
 * app handles ACTION_VIEW.
 */
package cn.lorvaren.timeweather;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The first screen until the user agrees to the privacy policy and the user agreement. Agreeing
 * stores the consent and opens MainActivity; disagreeing or exiting leaves without consent.
 */
public class PrivacyGateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_gate);
        findViewById(R.id.privacy_agree).setOnClickListener(new PrivacyGateClickListener(this, 0));
        findViewById(R.id.privacy_disagree).setOnClickListener(new PrivacyGateClickListener(this, 1));
        findViewById(R.id.privacy_policy).setOnClickListener(new PrivacyGateClickListener(this, 2));
        findViewById(R.id.user_agreement).setOnClickListener(new PrivacyGateClickListener(this, 3));
        findViewById(R.id.privacy_exit).setOnClickListener(new PrivacyGateClickListener(this, 4));
    }

    static void onAgreeClick(PrivacyGateActivity activity, View view) {
        // Consent is written before MainActivity starts, so a consent check made there already
        // reads true.
        PrivacyConsent.grant(activity);
        activity.startActivity(new Intent(activity, MainActivity.class));
        // Finishing removes the gate from the back stack, so Back from MainActivity does not
        // return to it.
        activity.finish();
    }

    static void onDisagreeClick(PrivacyGateActivity activity, View view) {
        // Withdrawing here means a consent stored on an earlier run no longer counts.
        PrivacyConsent.withdraw(activity);
        activity.finish();
    }

    static void onPrivacyPolicyClick(PrivacyGateActivity activity, View view) {
        openDocument(activity, activity.getString(R.string.privacy_policy_url));
    }

    static void onUserAgreementClick(PrivacyGateActivity activity, View view) {
        openDocument(activity, activity.getString(R.string.user_agreement_url));
    }

    static void onExitClick(PrivacyGateActivity activity, View view) {
        activity.finish();
    }

    private static void openDocument(PrivacyGateActivity activity, String url) {
        // With no app able to view the URL, the exception is swallowed, so tapping a link cannot
        // crash the gate.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // No browser on the device: the gate stays as it is.
        }
    }
}
