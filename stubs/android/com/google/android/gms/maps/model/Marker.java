// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps.model;

/** Made by GoogleMap.addMarker; remove() marks it removed, and the map then no longer lists it. */
public final class Marker {
    private LatLng position;
    private boolean removed;

    Marker(LatLng position) {
        this.position = position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        removed = true;
    }

    /**
     * Not in the real Marker; GoogleMap's lists use it.
     */
    public boolean isRemoved() {
        return removed;
    }
}
