// Compile-only stand-in for Huawei Marker; the build uses Google Play services.
package com.huawei.hms.maps.model;

public final class Marker {
    /**
     * Throws, where HMS returns the position.
     */
    public LatLng getPosition() {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public void setPosition(LatLng latLng) {
    }
}
