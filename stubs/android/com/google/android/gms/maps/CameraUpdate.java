// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Keeps the point it centres the camera on; null for a zoom alone, which keeps the centre. */
public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
