// A stand-in for Google Maps' CameraUpdateFactory: the camera updates the callers make (zoom
// levels are kept within 2..21 as on the real map).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(current -> cameraPosition);
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(current -> new CameraPosition(current.target,
                Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, current.zoom + amount)), current.tilt, current.bearing));
    }
}
