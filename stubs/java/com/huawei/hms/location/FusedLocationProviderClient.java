// Compile-only stand-in for Huawei FusedLocationProviderClient; the build uses Google Play services.
package com.huawei.hms.location;

import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {
    /**
     * Each call throws in this stub, where the HMS client returns a Task.
     */
    public Task<Location> getLastLocation() {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }
}
