/*
 * Modal loading activity that runs one web-service request, chosen by the class passed in the
 * "cmdClass" extra, with parameters read from its own intent extras. It is the request's callback:
 * successResult packs the response entity under "response", and errorResult packs the HTTP code,
 * the message and any server error JSON. Both copy the caller's "bundle" into the result and
 * finish. The started client is kept in a field so onDestroy can close it when the dialog goes
 * away, including when Back is pressed before the request completes.
 */
package com.norrodor.adverdriver.datalayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.UserInfoChangeable;
import com.norrodor.adverdriver.datalayer.method.Auth;
import com.norrodor.adverdriver.datalayer.method.ChangeProfile;
import com.norrodor.adverdriver.datalayer.method.CheckSmsStatus;
import com.norrodor.adverdriver.datalayer.method.GetCity;
import com.norrodor.adverdriver.datalayer.method.GetNews;
import com.norrodor.adverdriver.datalayer.method.GetNotifications;
import com.norrodor.adverdriver.datalayer.method.GetProfile;
import com.norrodor.adverdriver.datalayer.method.VerifyChangePhone;
import com.norrodor.adverdriver.datalayer.method.VerifyPhone;
import com.norrodor.adverdriver.datalayer.method.advert.AcceptCampaign;
import com.norrodor.adverdriver.datalayer.method.advert.CancelCampaign;
import com.norrodor.adverdriver.datalayer.method.advert.GetCampaign;
import com.norrodor.adverdriver.datalayer.method.advert.GetCampaignList;
import com.norrodor.adverdriver.datalayer.method.advert.GetMyCampaignList;
import com.norrodor.adverdriver.datalayer.method.advert.GetRoute;
import com.norrodor.adverdriver.datalayer.method.advert.GetSessions;
import com.norrodor.adverdriver.datalayer.method.chat.SendMessage;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import java.io.Serializable;

import org.json.JSONObject;

public class LoadDialog extends Activity implements WebServiceHttpClientProtocol
{
    /**
     * Result codes for failures: 403 for an HTTP 403 response and 101 for any other error. Both
     * differ from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_ERROR = 101;
    public static final int RESULT_AUTH_ERROR = 403;

    public static final String RESPONSE_OBJECT_KEY = "response";
    public static final String ERROR_RESULT_KEY = "result";
    public static final String ERROR_CODE_KEY = "code";
    public static final String ERROR_MESSAGE_KEY = "message";

    WebServiceHttpClient webServiceHttpClient;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle saveInstance)
    {
        // setFinishOnTouchOutside exists from API 11. Passing false stops an outside touch from
        // finishing the dialog, which would close the running request in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setFinishOnTouchOutside(false);
        }

        super.onCreate(saveInstance);
        setContentView(R.layout.modal_loading);

        Serializable runClassObject = getIntent().getSerializableExtra("cmdClass");

        // instanceof already rules out null. A missing or non-Class extra starts no request, and
        // nothing then calls finish.
        if (runClassObject != null && runClassObject instanceof Class)
        {
            Class runClass = (Class)runClassObject;

            startRequest(runClass);
        }
    }

    /**
     * Matches runClass by identity against each known client class. The matching branch creates
     * the client, keeps it in the field for onDestroy, and starts it with this activity as
     * callback. Absent extras fall back to -1 or null, and a class with no branch starts nothing.
     */
    private void startRequest(Class runClass)
    {
        if (runClass == Auth.class)
        {
            Auth auth = new Auth(this);
            webServiceHttpClient = auth;
            auth.start(getIntent().getStringExtra("phone"), this);

        }
        else if (runClass == GetCity.class)
        {
            GetCity city = new GetCity(this);
            webServiceHttpClient = city;
            city.start(this);
        }
        else if (runClass == ChangeProfile.class)
        {
            ChangeProfile changeProfile = new ChangeProfile(this);
            webServiceHttpClient = changeProfile;
            changeProfile.start((UserInfoChangeable) getIntent().getParcelableExtra("userData"), this);
        }
        else if (runClass == CheckSmsStatus.class)
        {

            CheckSmsStatus checkSmsStatus = new CheckSmsStatus(this);
            webServiceHttpClient = checkSmsStatus;
            checkSmsStatus.start(getIntent().getIntExtra("verify_id", -1), this);

        }
        else if (runClass == GetProfile.class)
        {

            GetProfile getProfile = new GetProfile(this);
            webServiceHttpClient = getProfile;
            getProfile.start(this);

        }
        else if (runClass == VerifyChangePhone.class || runClass == VerifyPhone.class)
        {

            // VerifyChangePhone is held through a VerifyPhone variable, so both share one start
            // call and the "verifyCode" and "smsVerifyId" extras.
            VerifyPhone verifyPhone;

            if (runClass == VerifyPhone.class)
            {
                verifyPhone = new VerifyPhone(this);
            }
            else
            {
                verifyPhone = new VerifyChangePhone(this);
            }

            webServiceHttpClient = verifyPhone;
            verifyPhone.start(getIntent().getStringExtra("verifyCode"), getIntent().getIntExtra("smsVerifyId", -1), this);

        }
        else if (runClass == SendMessage.class)
        {

            SendMessage sendMessage = new SendMessage(this);
            webServiceHttpClient = sendMessage;
            // "attached" is null when the caller did not put it.
            sendMessage.start(getIntent().getLongExtra("driver_campaign_id", -1), getIntent().getStringExtra("message"), getIntent().getIntArrayExtra("attached"), this);

        }
        else if (runClass == AcceptCampaign.class)
        {

            AcceptCampaign accept = new AcceptCampaign(this);
            webServiceHttpClient = accept;
            // Reads "campaign_id" as an int, while the campaign, session and route branches read
            // "id" as a long. An extra stored with the other type is read as the -1 default.
            accept.start(getIntent().getIntExtra("campaign_id", -1), this);

        }
        else if (runClass == GetCampaignList.class)
        {

            GetCampaignList gettingCampaignList = new GetCampaignList(this);
            webServiceHttpClient = gettingCampaignList;
            gettingCampaignList.start(this);

        }
        else if (runClass == GetMyCampaignList.class)
        {

            GetMyCampaignList gettingMyCampaigns = new GetMyCampaignList(this);
            webServiceHttpClient = gettingMyCampaigns;
            gettingMyCampaigns.start(this);

        }
        else if (runClass == CancelCampaign.class)
        {

            CancelCampaign cancel = new CancelCampaign(this);
            webServiceHttpClient = cancel;
            cancel.start(getIntent().getLongExtra("id", -1), getIntent().getStringExtra("cancel_reason"), this);

        }
        else if (runClass == GetCampaign.class)
        {

            GetCampaign gettingCampaign = new GetCampaign(this);
            webServiceHttpClient = gettingCampaign;
            gettingCampaign.start(getIntent().getLongExtra("id", -1), this);

        }
        else if (runClass == GetSessions.class)
        {

            GetSessions gettingSessions = new GetSessions(this);
            webServiceHttpClient = gettingSessions;
            gettingSessions.start(getIntent().getLongExtra("id", -1), this);

        }
        else if (runClass == GetRoute.class)
        {

            GetRoute gettingRoute = new GetRoute(this);
            webServiceHttpClient = gettingRoute;
            gettingRoute.start(getIntent().getLongExtra("id", -1), this);

        }
        else if (runClass == GetNews.class)
        {

            GetNews gettingNews = new GetNews(this);
            webServiceHttpClient = gettingNews;
            gettingNews.start(this);

        }
        else if (runClass == GetNotifications.class)
        {

            GetNotifications gettingNotifications = new GetNotifications(this);
            webServiceHttpClient = gettingNotifications;
            gettingNotifications.start(this);

        }
    }

    public void changeStatus(String status)
    {

    }

    @Override
    public void onDestroy()
    {
        // Null when no request was started.
        if (webServiceHttpClient != null)
        {
            webServiceHttpClient.close();
        }

        super.onDestroy();
    }

    protected Double getDoubleObject(String key)
    {
        // NaN is the absent marker, so a missing extra gives null; a stored NaN is also returned
        // as null.
        Double res = getIntent().getDoubleExtra(key, Double.NaN);

        if (res.isNaN())
        {
            res = null;
        }

        return res;
    }

    /**
     * Finishes with RESULT_OK. A null entity adds no "response" extra, so the caller must allow
     * that key to be missing.
     */
    @Override
    public void successResult(WebServiceHttpClient sender, Object entityObject)
    {
        Log.d("VERIFY_PHONE_DEBUG", "success result entityObject " + entityObject);
        Intent intent = new Intent();

        if (entityObject != null)
        {
            // An array result must be an EntityObject[] (or a subtype array) at runtime for this
            // cast to pass.
            if (entityObject.getClass().isArray())
            {
                intent.putExtra(RESPONSE_OBJECT_KEY, (EntityObject[]) entityObject);
                Log.d("VERIFY_PHONE_DEBUG", "putting array [" + RESPONSE_OBJECT_KEY + "] = " + entityObject);
            }
            else
            {
                intent.putExtra(RESPONSE_OBJECT_KEY, (EntityObject) entityObject);
                Log.d("VERIFY_PHONE_DEBUG", "putting object [" + RESPONSE_OBJECT_KEY + "] = " + entityObject);
            }
        }

        Bundle bundle = getIntent().getBundleExtra("bundle");

        Log.d("VERIFY_PHONE_DEBUG", "got bundle " + bundle);

        if (bundle != null)
        {
            intent.putExtra("bundle", bundle);
            Log.d("VERIFY_PHONE_DEBUG", "put bundle " + bundle);
        }

        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public void errorResult(WebServiceHttpClient sender, int httpCode, String message)
    {
        Intent intent = new Intent();
        // The server's error body, if one was kept, is passed as a JSON string under "result".
        JSONObject errorResult = sender.getLastResultsInErrorResponse();

        if (errorResult != null)
        {
            intent.putExtra(ERROR_RESULT_KEY, errorResult.toString());
        }

        Bundle bundle = getIntent().getBundleExtra("bundle");

        if (bundle != null)
        {
            intent.putExtra("bundle", bundle);
        }

        intent.putExtra(ERROR_CODE_KEY, httpCode);
        intent.putExtra(ERROR_MESSAGE_KEY, message);

        // For example, 403 gives RESULT_AUTH_ERROR (403) and 500 gives RESULT_ERROR (101). The raw
        // code is also kept under "code".
        setResult(httpCode == 403 ? RESULT_AUTH_ERROR : RESULT_ERROR, intent);
        finish();
    }
}
