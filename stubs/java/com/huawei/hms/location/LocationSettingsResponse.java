// A stand-in for Huawei Mobile Services' LocationSettingsResponse: the answer of a passed settings
// check.
package com.huawei.hms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
