// Stand-in for the Google Play services location API: its client never connects, so no fused location arrives.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    /**
     * Typed Api<Void> here; the real API is Api<Api.ApiOptions.NoOptions>.
     */
    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    /** Does nothing: the client never connects, so no fused location ever arrives. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        }
    };

    private LocationServices() {
    }
}
