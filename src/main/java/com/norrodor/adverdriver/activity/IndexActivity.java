/*
 * Launch screen that shows a splash layout and, after a one-second delay, either starts the app or
 * opens the privacy policy, depending on whether the policy was accepted. A second instance opened
 * on top of an existing task closes at once instead of starting the flow again. The delay runs on
 * a Timer thread and switches to the UI thread before navigating, and onDestroy cancels the timer.
 */
package com.norrodor.adverdriver.activity;

import android.os.Bundle;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.PrivacyPolicy;

import java.util.Timer;
import java.util.TimerTask;

public class IndexActivity extends AbstractActivity {

    private static final long DELAY_LAUNCHER = 1000;

    Timer timer = new Timer();

    @Override
    public void onCreate(Bundle saveInstanse) {

        super.onCreate(saveInstanse);

        changeTypeface(new int[] {R.id.progressMessage, R.id.copyright}, AdverDriverApplication.Fonts.Exo2_0.LIGHT);
        changeTypeface(new int[] {R.id.nameApp}, AdverDriverApplication.Fonts.Exo2_0.BOLD);
        changeTypeface(new int[] {R.id.advMessage}, AdverDriverApplication.Fonts.Exo2_0.REGULAR);

        // When this is not the root of its task, the app is already running underneath, so this
        // copy just closes.
        if(!isTaskRoot()) {
            finish(false);
        } else {
            setContentView(R.layout.index);

            final AbstractActivity activity = this;

            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // The TimerTask runs on the timer's background thread, so navigation is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (PrivacyPolicy.isPrivacyPolicyAccepted(activity)) {
                                PrivacyPolicy.startApplication(activity);
                            } else {
                                PrivacyPolicy.startPrivacyPolicyActivity(activity);
                            }
                        }
                    });
                }
            }, DELAY_LAUNCHER);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending launch from firing after the screen is gone, for example when
        // it is left within the first second.
        timer.cancel();
        super.onDestroy();
    }
}
