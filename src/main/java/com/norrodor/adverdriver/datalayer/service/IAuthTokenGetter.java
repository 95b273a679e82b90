/*
 * Contract for anything that supplies the JSON auth token for an Android context.
 */
package com.norrodor.adverdriver.datalayer.service;

import android.content.Context;

import org.json.JSONObject;

public interface IAuthTokenGetter {
    JSONObject getAuthToken(Context context);
}
