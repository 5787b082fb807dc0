// A stand-in for Google Play services' SettingsClient: the location settings check passes when
// Android's LocationManager has an enabled provider (GPS or network), else it fails with a
// ResolvableApiException whose resolution opens the system location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored, so any one enabled provider passes, while Play services judges
        // the settings against each requested priority.
        if (manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off"),
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
