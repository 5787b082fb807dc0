// Compile-only stand-in for Huawei MapStyleOptions; the build uses Google Play services.
package com.huawei.hms.maps.model;

import android.content.Context;

public final class MapStyleOptions {
    /**
     * Reads no resource, unlike HMS.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions();
    }
}
