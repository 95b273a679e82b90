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

/** Keeps the markers, polylines and camera updates it is given; the read accessors are for callers. */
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
    private boolean myLocationEnabled;
    private CameraUpdate cameraUpdate;
    private LatLng cameraTarget;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
        if (update.getTarget() != null) cameraTarget = update.getTarget();
    }

    /** The blank map is loaded at once, so the callback runs when it is set. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) callback.onMapLoaded();
    }

    /** Kept only; this map never moves by itself, so it is not called. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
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

    /** The last update given to moveCamera, or null. */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    /** The centre set by the last update that had one (a bounds update gives the bounds' centre), or null. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public OnCameraChangeListener getOnCameraChangeListener() {
        return onCameraChangeListener;
    }
}
