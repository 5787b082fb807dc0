// Compile-only stand-in for Huawei BitmapDescriptor; the build uses Google Play services.
package com.huawei.hms.maps.model;

public final class BitmapDescriptor {
}
