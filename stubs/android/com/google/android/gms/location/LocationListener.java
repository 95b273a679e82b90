// Stand-in for the Google Play services location API: its client never connects, so no fused location arrives.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
