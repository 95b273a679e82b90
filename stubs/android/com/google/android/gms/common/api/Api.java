// Stand-in for the Google Play services client API: a client that never connects.
package com.google.android.gms.common.api;

/** An API handle passed to GoogleApiClient.Builder.addApi; only a type here. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
