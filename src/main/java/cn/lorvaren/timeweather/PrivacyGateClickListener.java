/*
 * One click listener class serves five buttons of the privacy gate activity, and the mode set at
 * construction picks which static handler receives the clicked view. Modes 0 to 3 map to agree,
 * disagree, privacy policy and user agreement in that order. Any other value, not only 4, runs the
 * exit handler, so an out-of-range mode behaves as exit.
 */
package cn.lorvaren.timeweather;

import android.view.View;

public final class PrivacyGateClickListener implements View.OnClickListener {
    public final int mode;
    public final PrivacyGateActivity activity;

    public PrivacyGateClickListener(PrivacyGateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        PrivacyGateActivity activity = this.activity;
        switch (mode) {
            case 0:
                PrivacyGateActivity.onAgreeClick(activity, view);
                break;
            case 1:
                PrivacyGateActivity.onDisagreeClick(activity, view);
                break;
            case 2:
                PrivacyGateActivity.onPrivacyPolicyClick(activity, view);
                break;
            case 3:
                PrivacyGateActivity.onUserAgreementClick(activity, view);
                break;
            default:
                PrivacyGateActivity.onExitClick(activity, view);
                break;
        }
    }
}
