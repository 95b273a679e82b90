// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the markers, polylines and camera centre it is given; the read accessors are for callers. */
public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng cameraTarget;

    GoogleMap() {
    }

    /**
     * Ignored here; the real map throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        // The icon is lost here, since MarkerOptions keeps only the position.
        Marker marker = options.toMarker();
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.toPolyline();
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
    }

    /** The blank map is loaded at once, so the callback runs when it is set. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) callback.onMapLoaded();
    }

    /** This map never moves by itself, so the listener is not called. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
    }

    /** The markers added and not removed, in the order added. */
    public List<Marker> getMarkers() {
        List<Marker> result = new ArrayList<Marker>();
        for (Marker m : markers) if (!m.isRemoved()) result.add(m);
        return Collections.unmodifiableList(result);
    }

    /** The polylines added and not removed, in the order added. */
    public List<Polyline> getPolylines() {
        List<Polyline> result = new ArrayList<Polyline>();
        for (Polyline p : polylines) if (!p.isRemoved()) result.add(p);
        return Collections.unmodifiableList(result);
    }

    /** The centre set by the last update that had one (a bounds update gives the bounds' centre), or null. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
