// Compile-only stand-in for Huawei OnMapReadyCallback; the build uses Google Play services.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap huaweiMap);
}
