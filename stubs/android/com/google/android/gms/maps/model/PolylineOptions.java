// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps.model;

/** Style only: a line drawn from it starts empty and gets its points through Polyline.setPoints. */
public final class PolylineOptions {
    public PolylineOptions() {
    }

    /**
     * Width and colour are ignored here.
     */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    /** A line in this style, for GoogleMap.addPolyline. */
    public Polyline toPolyline() {
        return new Polyline();
    }
}
