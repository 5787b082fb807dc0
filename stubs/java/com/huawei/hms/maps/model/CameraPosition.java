// Compile-only stand-in for Huawei CameraPosition; the build uses Google Play services.
package com.huawei.hms.maps.model;

public final class CameraPosition {
    public static final class Builder {
        /**
         * The builder drops target and zoom, which HMS keeps.
         */
        public Builder target(LatLng location) {
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition();
        }
    }
}
