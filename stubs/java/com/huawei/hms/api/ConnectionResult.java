// Compile-only stand-in for Huawei ConnectionResult; the build uses Google Play services.
package com.huawei.hms.api;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
