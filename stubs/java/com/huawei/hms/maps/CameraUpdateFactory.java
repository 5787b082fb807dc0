// Compile-only stand-in for Huawei CameraUpdateFactory; the build uses Google Play services.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    /**
     * Each factory here throws, where HMS returns a CameraUpdate for the map.
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public static CameraUpdate zoomIn() {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public static CameraUpdate zoomBy(float amount) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }
}
