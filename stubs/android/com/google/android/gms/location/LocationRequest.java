// Stand-in for the Google Play services location API: its client never connects, so no fused location arrives.
package com.google.android.gms.location;

/** Settings of a fused-location request, which this stand-in never serves. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest() {
    }

    /**
     * Values are ignored here; the real request keeps them.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
