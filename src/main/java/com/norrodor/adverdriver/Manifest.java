/*
 * Holds permission names as string constants for code that needs them.
 */
package com.norrodor.adverdriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrodor.adverdriver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.vogella.android.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
