/*
 * Sends change-Profile requests in three forms: the fields of a UserInfoChangeable, the same
 * fields plus id, auth_token and role, or a photo file upload with a progress listener. Every form
 * names ChangeProfileResponse as the response class.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;
import android.util.Log;

import com.norrodor.adverdriver.datalayer.entity.ChangeProfileResponse;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.UserInfoChangeable;
import com.norrodor.adverdriver.datalayer.http.AndroidMultiPartEntity;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeProfile extends WebServiceHttpClient {

    public ChangeProfile(Context context) {
        super(context);
    }

    public void startExtended(int id, String auth_token, String role, UserInfoChangeable userData,
                              WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        JSONObject user = userData.getJSON();
        // If a put fails, the error is only logged and the request still goes out with the fields
        // added so far.
        try {
            user.put("id", id);
            user.put("auth_token", auth_token);
            user.put("role", role);
        } catch (JSONException e) {
            Log.d("USER_PROFILE_DEBUG", "json error " + e.getLocalizedMessage());
        }
        Log.d("USER_PROFILE_DEBUG", "" + userData.getJSON());
        // The same JSON object is sent under both the userData and user keys.
        addDataParam("userData", user);
        addDataParam("user", user);
        super.start("change-Profile", webServiceHttpClientProtocol);
    }

    public void start(UserInfoChangeable userData,
                      WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        Log.d("USER_PROFILE_DEBUG", "" + userData.getJSON());
        // getJSON is called once for each key rather than once for both.
        addDataParam("userData", userData.getJSON());
        addDataParam("user", userData.getJSON());
        super.start("change-Profile", webServiceHttpClientProtocol);
    }

    public void uploadPhoto(String url, AtomicLong totalSize,
                            AndroidMultiPartEntity.ProgressListener listener,
                            WebServiceHttpClientProtocol webServiceHttpClientProtocol) {
        setProgressUploadFileListener(listener);
        addFile("photo", url);
        // Read after addFile so the measured length covers the photo part; the caller holds it
        // before the upload starts.
        totalSize.set(getMultipartContentLength());
        super.start("change-Profile", webServiceHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return ChangeProfileResponse.class;
    }
}
