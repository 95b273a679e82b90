// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The icon is ignored here.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /** A marker at this position, for GoogleMap.addMarker. */
    public Marker toMarker() {
        return new Marker(position);
    }
}
