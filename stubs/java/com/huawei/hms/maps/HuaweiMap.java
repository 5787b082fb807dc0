// Compile-only stand-in for Huawei HuaweiMap; the build uses Google Play services.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.MapStyleOptions;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

public final class HuaweiMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Throws here, where HMS acts on the map or returns its settings or marker.
     */
    public UiSettings getUiSettings() {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public void moveCamera(CameraUpdate update) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public Marker addMarker(MarkerOptions options) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    /**
     * Setters here do nothing, and getters give false or 0 whatever was set.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public boolean isMyLocationEnabled() {
        return false;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public int getMapType() {
        return 0;
    }

    public void setMapType(int type) {
    }

    public boolean setMapStyle(MapStyleOptions style) {
        return false;
    }
}
