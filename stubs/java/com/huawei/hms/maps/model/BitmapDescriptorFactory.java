// Compile-only stand-in for Huawei BitmapDescriptorFactory; the build uses Google Play services.
package com.huawei.hms.maps.model;

public final class BitmapDescriptorFactory {
    /**
     * Throws, where HMS loads the icon.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }
}
