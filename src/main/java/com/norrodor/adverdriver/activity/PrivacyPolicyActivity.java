/*
 * Gate screen that makes the user tick a checkable policy text before the submit button works.
 * Submit calls PrivacyPolicy to accept the policy and then to start the application. Custom fonts
 * are applied to the button, the policy text and the header.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.PrivacyPolicy;

public class PrivacyPolicyActivity extends AbstractActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        changeTypeface(new int[]{R.id.submit}, AdverDriverApplication.Fonts.Exo2_0.LIGHT);
        changeTypeface(new int[]{R.id.privacy_policy, R.id.header}, AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);

        final Button submit = (Button) findViewById(R.id.submit);
        final CheckedTextView privacyPolicy = (CheckedTextView) findViewById(R.id.privacy_policy);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the listener toggles it and
                // then mirrors the new state onto submit: checked enables it and makes it
                // clickable, unchecked disables both.
                privacyPolicy.toggle();

                if (privacyPolicy.isChecked()) {
                    submit.setEnabled(true);
                    submit.setClickable(true);
                } else {
                    submit.setEnabled(false);
                    submit.setClickable(false);
                }
            }
        });

        final Activity activity = this;
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accept is called before startApplication, and both use this activity as their
                // context.
                PrivacyPolicy.accept(activity);
                PrivacyPolicy.startApplication(activity);
            }
        });
    }

}
