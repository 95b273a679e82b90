/*
 * Base activity that collects extras into a Bundle created on first use and starts LoadDialog for
 * a result, naming the web-service class it should run. The bundle stays on the activity between
 * calls, so values added for one request are also sent with later ones unless setBundle replaces
 * it. LoadDialog returns the bundle in its result.
 */
package com.norrodor.adverdriver.datalayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;

public abstract class DataLayerActivity extends ActionBarActivity
{
    Bundle bundle = null;

    protected void setBundle(Bundle bundle)
    {
        this.bundle = bundle;
    }

    protected void putStringInBundle(String key, String val)
    {
        if (bundle == null){
            bundle = new Bundle();
        }

        bundle.putString(key, val);
    }

    protected void putIntInBundle(String key, int val)
    {
        if (bundle == null){
            bundle = new Bundle();
        }

        bundle.putInt(key, val);
    }

    /**
     * The caller's intent, if given, carries the request parameters. "cmdClass" and "bundle" are
     * the extras LoadDialog reads. NO_HISTORY keeps the dialog off the back stack, and requestCode
     * comes back in onActivityResult.
     */
    protected void startRequestWithDialog(Class<? extends WebServiceHttpClient> callClass, Intent intentForDialog, int requestCode)
    {
        if (intentForDialog == null)
        {
            intentForDialog = new Intent();
        }

        intentForDialog.putExtra("cmdClass", callClass);

        if (bundle != null)
        {
            intentForDialog.putExtra("bundle", bundle);
        }

        intentForDialog.setClass(this, LoadDialog.class);
        intentForDialog.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivityForResult(intentForDialog, requestCode);
    }
}
