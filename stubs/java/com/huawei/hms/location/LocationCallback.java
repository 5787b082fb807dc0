// A stand-in for Huawei Mobile Services' LocationCallback: receives the updates that
// FusedLocationProviderClient.requestLocationUpdates hands on from Android's LocationManager.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
