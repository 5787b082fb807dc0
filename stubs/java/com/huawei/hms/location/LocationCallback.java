// Compile-only stand-in for Huawei LocationCallback; the build uses Google Play services.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
