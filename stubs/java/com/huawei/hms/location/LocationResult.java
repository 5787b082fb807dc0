// Compile-only stand-in for Huawei LocationResult; the build uses Google Play services.
package com.huawei.hms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class LocationResult {
    /**
     * Always empty here, unlike HMS.
     */
    public List<Location> getLocations() {
        return Collections.emptyList();
    }
}
