// Compile-only stand-in for Huawei SettingsClient; the build uses Google Play services.
package com.huawei.hms.location;

import com.huawei.hmf.tasks.Task;

public class SettingsClient {
    /**
     * Throws, where HMS returns a Task of the check.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }
}
