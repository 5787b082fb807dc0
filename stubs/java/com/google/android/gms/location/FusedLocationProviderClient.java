// A stand-in for Google Play services' FusedLocationProviderClient that hands on to Android's
// LocationManager: the last location is the newest last known location of its providers, and
// updates come from LocationManager.requestLocationUpdates on the GPS and network providers that
// are enabled. The caller holds the location permission, as with Play services.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final String[] UPDATE_PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager().getProviders(true)) {
                Location location = manager().getLastKnownLocation(provider);
                // Takes the newest fix by time across providers, while Play services returns the
                // fused provider's own last fix.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        Looper target = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        try {
            for (String provider : UPDATE_PROVIDERS) {
                if (manager().getProvider(provider) != null && manager().isProviderEnabled(provider)) {
                    // Priority and fastest interval are ignored here, and each enabled provider
                    // delivers single fixes, while Play services fuses its sources and honours
                    // both.
                    manager().requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener, target);
                }
            }
        } catch (SecurityException e) {
            manager().removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager().removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
