// Compile-only stand-in for Huawei MapsInitializer; the build uses Google Play services.
package com.huawei.hms.maps;

public final class MapsInitializer {
    /**
     * The key is ignored here.
     */
    public static void setApiKey(String key) {
    }
}
