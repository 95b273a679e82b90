/*
 * Callback pair through which AsyncHttpClient reports a request's result or failure.
 */
package com.norrodor.adverdriver.datalayer.http;

import java.io.IOException;

public interface AsyncHttpClientProtocol {
    void onSuccess(AsyncHttpClient httpClientThreadSafe, String response);
    void onError(AsyncHttpClient httpClientThreadSafe, IOException ex);
}
