// Compile-only stand-in for Huawei LocationSettingsResponse; the build uses Google Play services.
package com.huawei.hms.location;

public class LocationSettingsResponse {
}
