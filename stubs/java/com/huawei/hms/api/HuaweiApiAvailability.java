// A stand-in for Huawei Mobile Services' HuaweiApiAvailability: like the Google Play services
// stand-in, it answers that the services are available (the build is fixed to "gms", so this
// branch does not run).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
