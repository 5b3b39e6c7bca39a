/*
 * Stand-in for Google Play services (which needs the Google Play services app): only what this
 * project calls.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
