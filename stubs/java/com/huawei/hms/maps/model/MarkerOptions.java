// Compile-only stand-in for Huawei MarkerOptions; the build uses Google Play services.
package com.huawei.hms.maps.model;

public final class MarkerOptions {
    /**
     * Drops values, which HMS keeps.
     */
    public MarkerOptions position(LatLng latLng) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
