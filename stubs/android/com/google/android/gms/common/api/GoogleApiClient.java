// Stand-in for the Google Play services client API: a client that never connects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/** build() gives a client that never connects: isConnected() is false and connect() does nothing. */
public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract boolean isConnected();

    public abstract void connect();

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        /**
         * Builder arguments are dropped here, so onConnected and onConnectionFailed never run; a
         * real client calls one of them after connect().
         */
        public GoogleApiClient build() {
            return new GoogleApiClient() {
                @Override
                public boolean isConnected() {
                    return false;
                }

                @Override
                public void connect() {
                }
            };
        }
    }
}
