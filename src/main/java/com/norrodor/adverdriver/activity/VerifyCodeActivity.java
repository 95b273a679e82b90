/*
 * Lets the user enter the 4-character SMS code for a phone number and sends it to the server. The
 * phone number, the SmsVerify record and the isChangePhone flag come from the launching intent.
 * The submit button and the keyboard's Next action both run attemptVerify, which validates the
 * input and then starts VerifyChangePhone or VerifyPhone with the same request code.
 * onActivityResult handles the reply. After a phone change it stores the new number and stays
 * open. After a login it saves the user and moves on to the campaigns or profile screen. After a
 * failure it shows the message and clears the input.
 */
package com.norrodor.adverdriver.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.ActUserData;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.SmsVerify;
import com.norrodor.adverdriver.datalayer.method.VerifyChangePhone;
import com.norrodor.adverdriver.datalayer.method.VerifyPhone;
import com.norrodor.adverdriver.helper.ServiceTools;

public class VerifyCodeActivity extends AbstractActivity {

    /**
     * One request code serves both the VerifyPhone and VerifyChangePhone requests, since only one
     * of them is sent per screen.
     */
    private static final int API_VERIFY_CODE_REQUEST = 200;

    EditText verifyCode;

    Button submit;

    String phoneNumber;

    SmsVerify smsVerify;

    boolean isChangePhone = false;

    /**
     * Entered codes must have exactly this many characters.
     */
    static final int VALID_LENGTH_VERIFY_CODE = 4;


    @Override
    public void onCreate(final Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.verify_code);

        changeTypeface(new int[]{R.id.verifyCode, R.id.verifyCodeTV, R.id.header}, AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);
        changeTypeface(new int[]{R.id.noticeTV}, AdverDriverApplication.Fonts.Exo2_0.THIN);
        changeTypeface(new int[]{R.id.submit}, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        phoneNumber = getIntent().getStringExtra("phone");
        smsVerify = getIntent().getParcelableExtra("smsVerify");
        // When the extra is absent it defaults to false, which selects the ordinary login
        // verification.
        isChangePhone = getIntent().getBooleanExtra("isChangePhone", false);

        verifyCode = (EditText) findViewById(R.id.verifyCode);
        submit = (Button) findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptVerify();
            }
        });

        verifyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    attemptVerify();
                    return true;
                }
                return false;
            }
        });

        disableAutoFocusInRootScroolView();

        // Focus is requested only on a fresh start, not when the activity is recreated from saved
        // state.
        if (saveInstanse == null) {
            requestFocus(verifyCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void attemptVerify() {
        String value = verifyCode.getEditableText().toString();
        // Clears any earlier error before checking again, so a corrected code does not keep a
        // stale message.
        verifyCode.setError(null);

        if (isValidVerifyCode(value)) {
            // Needs smsVerify from the intent, because its sms_verify_id identifies the
            // verification on the server.
            apiVerifyCode(value, smsVerify.sms_verify_id);
        }
    }

    public boolean isValidVerifyCode(String value) {
        boolean result = false;
        if (TextUtils.isEmpty(value)) {
            verifyCode.setError(getString(R.string.error_empty_verify_code));
        } else if (value.length() != VALID_LENGTH_VERIFY_CODE) {
            verifyCode.setError(String.format(getString(R.string.error_verify_code_length), VALID_LENGTH_VERIFY_CODE));
        } else {
            result = true;
        }
        return result;
    }

    public void apiVerifyCode(String verifyCode, int smsVerifyId) {
        Intent intent = new Intent();
        intent.putExtra("verifyCode", verifyCode);
        intent.putExtra("smsVerifyId", smsVerifyId);

        if (isChangePhone) {
            startRequestWithDialog(VerifyChangePhone.class, intent, API_VERIFY_CODE_REQUEST);
        } else {
            startRequestWithDialog(VerifyPhone.class, intent, API_VERIFY_CODE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == API_VERIFY_CODE_REQUEST) {
            if (resultCode == RESULT_OK) {
                Intent intent;
                ActUserData actUserData = data.getParcelableExtra("response");

                // Either the local flag or the server's act value "change" takes the phone-change
                // path. That path updates only the stored phone and the push token, and returns
                // without finishing or setting a result.
                if ( isChangePhone || actUserData.act.equals("change")) {
                    toast("Номер телефона был изменён");
                    AuthInfo authInfo = User.get(getContext());
                    authInfo.phone = phoneNumber;
                    authInfo.save(getContext());
                    ServiceTools.updatePushToken(VerifyCodeActivity.this, authInfo);
                    return;
                }

                // The returned user is saved first, and the push token is updated only when
                // User.get returns auth info.
                actUserData.user.save(getContext());
                AuthInfo authInfo = User.get(VerifyCodeActivity.this);
                if (authInfo != null) {
                    ServiceTools.updatePushToken(VerifyCodeActivity.this, authInfo);
                }
                // A finished registration goes to the campaign tabs, and an unfinished one goes to
                // profile editing.
                if (actUserData.user.isRegisterFinished()) {
                    startActivity(new Intent(getContext(), CampaignTabActivity.class));
                } else {
                    intent = new Intent(getContext(), ChangeProfileActivity.class);
                    startActivity(intent);
                }

                // RESULT_OK is set before finishing, so the screen that started this one learns
                // that verification succeeded.
                setResult(RESULT_OK);
                finish();
            } else {
                Log.d("ONESIGNAL", "verifyPhone failed");
                // When the alert is dismissed, the wrong code is cleared and focus returns to the
                // field for another try.
                alert(data.getStringExtra("message"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        verifyCode.setText("");
                        requestFocus(verifyCode);
                    }
                });
            }
        }
    }
}
