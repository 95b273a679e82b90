/*
 * Collects a phone number, checks its length, and sends it to the Auth request behind a loading
 * dialog. On success it clears local SQL data and opens VerifyCodeActivity with the returned
 * SmsVerify and the phone, then finishes itself once that activity reports RESULT_OK. Any
 * LoadDialog error result is shown as an alert that refocuses the phone field when dismissed.
 * Messages arriving in a "message" extra, at creation or through onNewIntent, are also alerted. A
 * saved flag keeps the prefill and focus steps to the first creation only.
 */
package com.norrodor.adverdriver.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import com.norrodor.adverdriver.datalayer.activity.LoadDialog;
import com.norrodor.adverdriver.datalayer.entity.SmsVerify;
import com.norrodor.adverdriver.datalayer.method.Auth;

/**
 * Manual auth
 */
public class AuthActivity extends AbstractActivity {

    /**
     * Request codes that let onActivityResult tell the auth request's result from the verification
     * screen's result.
     */
    private static final int API_AUTH_REQUEST = 200;
    private static final int REQUEST_VERIFY_CODE_SUCCESS = 201;

    EditText  phone;

    Button submit;

    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreated activity skips
     * populatePhone and keeps what the user typed.
     */
    boolean isFirstOnCreate = true;



    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.auth);

        changeTypeface(new int[]{R.id.submit}, AdverDriverApplication.Fonts.Exo2_0.LIGHT);
        changeTypeface(new int[]{R.id.phone,R.id.phoneTV,R.id.header}, AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);

        phone = (EditText) findViewById(R.id.phone);

        submit  = (Button) findViewById(R.id.submit);


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptAuth();
            }
        });


        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Next action submits; for other actions false is returned so the
                // keyboard's default handling runs.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    attemptAuth();
                    handled = true;
                }
                return handled;
            }

        });



        disableAutoFocusInRootScroolView();

        // The saved flag is read before it is tested below; without this step every recreation
        // would refill and refocus the phone field.
        if (saveInstanse != null) {
            isFirstOnCreate = saveInstanse.getBoolean("isFirstOnCreate");
        }

        if (isFirstOnCreate) {
            populatePhone();
            focusPhone();
            isFirstOnCreate = false;
        }


        // Runs on every creation, so an alert is shown for any "message" extra carried by the
        // launching intent.
        detectErrorMessage(getIntent());


    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        detectErrorMessage(intent);
    }



    public void detectErrorMessage(Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) {
            alert(message);
        }
    }



    /**
     * Set phone number from android phone info
     */
    private void populatePhone() {




        TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can be null or empty when the number is unavailable; TextUtils.isEmpty
        // covers both, leaving the field untouched.
        String mPhoneNumber = tMgr.getLine1Number();


        if (!TextUtils.isEmpty(mPhoneNumber)) {
            phone.setText(mPhoneNumber);
        }
    }




    @Override
    protected void onResume() {
        super.onResume();
    }


    private void focusPhone() {

        requestFocus(phone);

    }


    /**
     * Attempt to auth
     */
    private void attemptAuth() {

        // The raw text is sent, including any leading "+", because validPhone strips it only in
        // its own local copy.
        String enterPhone = phone.getEditableText().toString();


        // Reset errors.
        phone.setError(null);


        if (validPhone()) {

            // Show a progress spinner, and kick off a background task to
            // perform the user auth attempt.

            apiAuth(enterPhone);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFirstOnCreate", isFirstOnCreate);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private boolean validPhone() {

        String enterPhone = phone.getEditableText().toString();
        boolean cancel = false;

        // An empty field fails at once; otherwise a leading "+" is dropped before the length test,
        // e.g. "+79121234567" has 12 characters, becomes 11 and passes.
        if (enterPhone.length() == 0) {
            phone.setError(getString(R.string.error_empty_phone));
            cancel = true;

        } else {
            // TODO: Проверка номера телефонного без плюса
            if (enterPhone.startsWith("+")) {
                enterPhone = enterPhone.substring(1);
            }

            String validPhonePattern = "79121234567";
            // Only the pattern's length (11) is used as the minimum; "12345" has 5 characters, so
            // the error text is formatted with 11 and false is returned.
            int validMinLen = validPhonePattern.length();

            if (enterPhone.length() < validMinLen) {
                phone.setError(String.format(getString(R.string.error_min_len_phone), validMinLen));
                cancel = true;
            }
        }

        return !cancel;
    }




    public void apiAuth(String phone) {
        Intent intent = new Intent();
        intent.putExtra("phone", phone);
        // The phone travels in the "phone" extra; the result comes back to onActivityResult under
        // API_AUTH_REQUEST.
        startRequestWithDialog(Auth.class, intent, API_AUTH_REQUEST);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        Log.d("VERIFY_PHONE_DEBUG","on activity result request=" +requestCode+ " result="+resultCode+" data="+data);

        // The error check comes before any request-code check, so an error from either request is
        // alerted with its "message" extra.
        if (resultCode == LoadDialog.RESULT_ERROR) {
            Log.d("VERIFY_PHONE_DEBUG","on activity result error");
            alert(data.getStringExtra("message"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    focusPhone();
                }
            });
        } else if (requestCode == API_AUTH_REQUEST) {
            Log.d("VERIFY_PHONE_DEBUG","on activity result api request");
            if (resultCode == RESULT_OK) {



                clearSQLData();

                // The SmsVerify parcel is read from the "response" extra and passed on unchanged
                // to the verification screen.
                SmsVerify smsVerify = data.getParcelableExtra("response");

                Log.d("VERIFY_PHONE_DEBUG","on activity result unwrap smsVerify "+smsVerify);

                Intent intent = new Intent(getContext(), VerifyCodeActivity.class);

                Log.d("VERIFY_PHONE_DEBUG","on activity result put sms verify "+smsVerify+" and phone " +phone.getEditableText().toString());
                intent.putExtra("smsVerify", smsVerify);
                // The phone is read from the field as it is now, with any "+" kept, not from the
                // value sent in apiAuth.
                intent.putExtra("phone", phone.getEditableText().toString());



                startActivityForResult(intent, REQUEST_VERIFY_CODE_SUCCESS);

            }
        } else if (requestCode ==REQUEST_VERIFY_CODE_SUCCESS) {
            Log.d("VERIFY_PHONE_DEBUG","on activity result request_verify_code_success");
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
