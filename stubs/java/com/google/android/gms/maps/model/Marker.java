// A stand-in for Google Maps' Marker: a marker the GoogleMap stand-in keeps (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    /** Stand-in only: the icon the marker was given. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
