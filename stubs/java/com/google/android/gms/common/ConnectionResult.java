/*
 * Stand-in for Google Play services' ConnectionResult, which is not served here.
 * Holds only the constant the app reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
