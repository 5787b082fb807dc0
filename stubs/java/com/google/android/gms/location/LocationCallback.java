// A stand-in for Google Play services' LocationCallback: receives the updates that
// FusedLocationProviderClient.requestLocationUpdates hands on from Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
