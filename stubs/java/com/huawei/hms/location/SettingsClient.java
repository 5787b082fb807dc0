// A stand-in for Huawei Mobile Services' SettingsClient: the location settings check passes when
// Android's LocationManager has an enabled provider (GPS or network), else it fails with a
// ResolvableApiException whose resolution opens the system location settings.
package com.huawei.hms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.huawei.hms.common.api.CommonStatusCodes;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return Tasks.fromResult(new LocationSettingsResponse());
        }
        return Tasks.fromException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off"),
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
