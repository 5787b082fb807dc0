// Compile-only stand-in for Huawei LocationSettingsRequest; the build uses Google Play services.
package com.huawei.hms.location;

public final class LocationSettingsRequest {
    public static final class Builder {
        /**
         * Drops request, which HMS keeps in the build.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
