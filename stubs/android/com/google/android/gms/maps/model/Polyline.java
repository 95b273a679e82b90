// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Made by GoogleMap.addPolyline; remove() marks it removed, and the map then no longer lists it. */
public final class Polyline {
    private List<LatLng> points = new ArrayList<LatLng>();
    private boolean removed;

    Polyline() {
    }

    /** A mutable copy: changes reach the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public void remove() {
        removed = true;
    }

    /**
     * Not in the real Polyline; GoogleMap's list uses it.
     */
    public boolean isRemoved() {
        return removed;
    }
}
