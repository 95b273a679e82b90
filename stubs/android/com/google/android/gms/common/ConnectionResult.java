// Stand-in for the Google Play services client API: a client that never connects.
package com.google.android.gms.common;

/** Passed to OnConnectionFailedListener; never made here, since the client never tries to connect. */
public final class ConnectionResult {
}
