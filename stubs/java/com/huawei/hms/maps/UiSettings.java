// Compile-only stand-in for Huawei UiSettings; the build uses Google Play services.
package com.huawei.hms.maps;

public final class UiSettings {
    /**
     * Getters always give false and setters do nothing, unlike HMS, which keeps each setting.
     */
    public boolean isZoomControlsEnabled() {
        return false;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public boolean isCompassEnabled() {
        return false;
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public boolean isMyLocationButtonEnabled() {
        return false;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public boolean isMapToolbarEnabled() {
        return false;
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public boolean isScrollGesturesEnabled() {
        return false;
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
