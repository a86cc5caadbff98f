// Stand-in for Google Play services' ConnectionResult: the status code the availability check reports (no Play services here).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
