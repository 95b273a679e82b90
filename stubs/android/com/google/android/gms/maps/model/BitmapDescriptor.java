// Stand-in for the Google Maps SDK: a blank map that keeps what it is given; no rendering.
package com.google.android.gms.maps.model;

/** A marker icon; the blank map draws none. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
