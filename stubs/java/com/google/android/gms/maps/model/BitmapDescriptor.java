// A stand-in for Google Maps' BitmapDescriptor: names the image of a marker (here a resource id).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable/mipmap resource the descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
