// Stand-in for the Firebase Crash Reporting SDK: report() sends nothing.
package com.google.firebase.crash;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
    }
}
