// Compile-only stand-in for Huawei HuaweiApiAvailability; the build uses Google Play services.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    public static HuaweiApiAvailability getInstance() {
        return new HuaweiApiAvailability();
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        // Always missing here, while the real class checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
