// A stand-in for Huawei Map Kit's Marker: a marker the HuaweiMap stand-in keeps (nothing is drawn).
package com.huawei.hms.maps.model;

public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;

    /** Made by HuaweiMap.addMarker. */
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
