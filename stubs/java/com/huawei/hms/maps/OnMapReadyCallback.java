// A stand-in for Huawei Map Kit's OnMapReadyCallback.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap huaweiMap);
}
