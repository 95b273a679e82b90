/*
 * Base receiver for UploadPhotoService broadcasts. onReceive accepts only intents whose action
 * equals UploadPhotoService.getActionBroadcast(), reads the "status" and "uploadId" extras, and
 * forwards to onError, onProgress or onCompleted. register subscribes it on LocalBroadcastManager
 * with that same action, and unregister removes it.
 */
package com.norrodor.adverdriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.service.UploadPhotoService;

public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The null and action checks skip any other intent delivered to this receiver.
        boolean isUploadBroadcast = intent != null &&
                UploadPhotoService.getActionBroadcast().equals(intent.getAction());

        if (isUploadBroadcast) {

            int status = intent.getIntExtra("status", 0);
            // uploadId defaults to -1 when absent and is passed to every callback, so subclasses
            // can tell uploads apart.
            int uploadId = intent.getIntExtra("uploadId", -1);

            // A missing status reads as 0; statuses other than the three constants reach the
            // default case and produce no callback.
            switch (status) {
                case UploadPhotoService.STATUS_ERROR:
                    int error = intent.getIntExtra("errorCode", -1);
                    String message = intent.getStringExtra("errorMessage");

                    onError(uploadId, error,message);
                break;
                case UploadPhotoService.STATUS_IN_PROGRESS:
                    // progress defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("progress", 0);
                    onProgress(uploadId, progress);
                break;
                case UploadPhotoService.STATUS_COMPLETED:
                    EntityObject entityObject = intent.getParcelableExtra("responseObj");
                    onCompleted(uploadId,entityObject);
                break;
                default:
                break;
            }
        }
    }

    public void register(Context context) {
        IntentFilter mStatusIntentFilter = new IntentFilter(UploadPhotoService.getActionBroadcast());
        LocalBroadcastManager.getInstance(context).registerReceiver(this, mStatusIntentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public abstract void onProgress(int uploadId, int progress);

    public abstract void onError(int uploadId, int errorCode, String errorMessage);

    public abstract void onCompleted(int uploadId, EntityObject entityObject);

}
