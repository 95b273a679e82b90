// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Holds what it was built from; the getters not set by its factory method return null (padding 0). */
public final class CameraUpdate {
    private final CameraPosition cameraPosition;
    private final LatLng latLng;
    private final LatLngBounds bounds;
    private final int padding;
    private final Float zoom;

    CameraUpdate(CameraPosition cameraPosition, LatLng latLng, LatLngBounds bounds, int padding, Float zoom) {
        this.cameraPosition = cameraPosition;
        this.latLng = latLng;
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }

    public Float getZoom() {
        return zoom;
    }

    /** The point this update centres the camera on, or null (a zoom alone keeps the centre). */
    public LatLng getTarget() {
        if (cameraPosition != null) return cameraPosition.target;
        if (latLng != null) return latLng;
        if (bounds != null) return bounds.getCenter();
        return null;
    }
}
