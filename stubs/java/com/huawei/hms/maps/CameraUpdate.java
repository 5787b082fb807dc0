// Compile-only stand-in for Huawei CameraUpdate; the build uses Google Play services.
package com.huawei.hms.maps;

public final class CameraUpdate {
}
