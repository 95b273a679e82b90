package com.norrodor.adverdriver.datalayer.method.chat;

import android.content.Context;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.UploadImageResponse;
import com.norrodor.adverdriver.datalayer.http.AndroidMultiPartEntity;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Uploads one or more image files as multipart fields to upload-Image, reporting progress through
 * a listener and giving the caller the total body size. Files are added first, then the size is
 * measured, then the request starts.
 */
public class UploadImage extends WebServiceHttpClient {

    public UploadImage(Context context) {
        super(context);
    }

    public void start(String file, AtomicLong contentLength, AndroidMultiPartEntity.ProgressListener progressListener, WebServiceHttpClientProtocol protocol) {
        // A single path is wrapped in a one-element array, so both overloads take the same path.
        start(new String[]{file}, contentLength, progressListener, protocol);
    }

    public void start(String[] files, AtomicLong contentLength, AndroidMultiPartEntity.ProgressListener progressListener, WebServiceHttpClientProtocol protocol) {
        // The listener is set before any file is added or the request starts.
        setProgressUploadFileListener(progressListener);

        for (String file : files) {
            // Every file goes under the same field name "photo[]", one part per path; an empty
            // array adds no parts.
            addFile("photo[]", file);
        }

        // The size is read only after all files are added, so it covers every part, and it is
        // written into the caller's AtomicLong before the upload begins.
        contentLength.set(getMultipartContentLength());

        super.start("upload-Image", protocol);
    }


    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return UploadImageResponse.class;
    }
}
