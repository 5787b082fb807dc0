// Compile-only stand-in for Huawei LocationServices; the build uses Google Play services.
// LocationProvider makes its Huawei client in every build, so these calls answer.
package com.huawei.hms.location;

import android.app.Activity;

public final class LocationServices {
    /**
     * Ignores activity, which HMS binds the client to.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient();
    }
}
